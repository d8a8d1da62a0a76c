/*
 * An immutable move of a piece from one cell to another, used as an action instance. It returns
 * its two cells no matter which domain is passed. It also derives its key cells and its notation
 * from them, which joins the topology's descriptions of the two cells with a hyphen.
 */
package game.tafl;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public final class Translate implements ActionInstance 
{
    private final int from;
    /**
     * This identifying index is returned by idx().
     */
    public static final int IDX = 101;
    private final int to;

    public Translate(int from, int to) 
    {
        this.from = from;
        this.to = to;
    }

    @Override
    public int fromCell(Domain resolver) 
    {
        return from;
    }

    @Override
    public int toCell(Domain resolver) 
    {
        return to;
    }

    @Override
    public String notation(Domain resolver) 
    {
        final Topology t = ((Game)resolver).topology();
        return t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver)); 
    }

    @Override
    public ActionDisplayType displayType() 
    {
        return ActionDisplayType.TRANSLATE;
    }
    
    public int getTo() 
    {
        return to;
    }

    public int getFrom() 
    {
        return from;
    }

    @Override
    public int priority() 
    {
        return 10;
    }

    @Override
    public boolean isPass() 
    {
        return false;
    }

    @Override
    public boolean isSwapSides() 
    {
        return false;
    }

    @Override
    public int[] keyCells(Domain resolver) 
    {
        final int fromCell = fromCell(resolver);
        final int toCell = toCell(resolver);
        // A value of -1 marks an absent cell, so only real cells are returned. A move whose two
        // cells are equal gives a single key cell.
        if (fromCell == -1 && toCell == -1)
        {
            return new int[] {};
        }
        else if (fromCell == -1)
        {
            return new int[] {toCell};
        }
        else if (toCell == -1 || fromCell == toCell)
        {
            return new int[] {fromCell};            
        }
        return new int[] {fromCell,toCell};
    }

    @Override
    public boolean isKeyCell(Domain resolver, int testCell) 
    {
        for (int key : keyCells(resolver))
        {
            if (key == testCell)
                return true;
        }
        return false;
    }

    @Override
    public boolean isKeyCode(Domain resolver, int code) 
    {
        return false;
    }

    @Override
    public long relativeHash(Domain resolver) 
    {
        return -1;
    }

    @Override
    public ActionDisplayStyle displayStyle() 
    {
        return ActionDisplayStyle.DEFAULT;
    }

    @Override
    public int idx() 
    {
        return IDX;
    }
}
