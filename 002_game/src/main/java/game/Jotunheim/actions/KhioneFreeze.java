/*
 * A modify-style action that freezes a set of cells and carries odds and the next state. It has no
 * from or to cell, so its key cells are the frozen cells themselves. Its notation is built on the
 * first request and reused after that.
 */
package game.Jotunheim.actions;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.standard.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

import game.Jotunheim.state.JotunheimState;

import java.util.ArrayList;

public class KhioneFreeze extends AbstractActionInstance
{
    public int[] cells;
    public double odds;
    public JotunheimState nextState;
    private String notation;
    
    public static final int IDX = 1028;
    
    public KhioneFreeze(long relhash, int[] cells, double odds, JotunheimState nextState)
    {
        super(relhash);
        this.cells = cells;
        this.odds = odds;
        this.nextState = nextState;
        this.notation = null;
    }

    @Override
    public int fromCell(Domain resolver) { return -1; }

    @Override
    public int toCell(Domain resolver) { return -1; }
    
    @Override
    public String notation(Domain resolver)
    {
        // The text is cached on the first call, so it is built from the first resolver passed, and
        // later calls ignore their resolver.
        if (notation != null)
            return notation;
        
        // An empty cell array gives "Freeze None"; two cells give "Freeze" followed by both
        // descriptions, each separated by a single space.
        if (cells.length == 0)
            notation = "Freeze None";
        else
        {
            ArrayList<String> notations = new ArrayList<String>();
            notations.add("Freeze");
            for (int c : cells)
                notations.add(((Game)resolver).topology().cellToDescription(c));
            
            notation = String.join(" ", notations);
        }
        return notation;
    }

    @Override
    public ActionDisplayType displayType() { return ActionDisplayType.MODIFY; }

    @Override
    public boolean isPass() { return false; }

    @Override
    public int[] keyCells(Domain resolver)
    {
        return cells;
    }
    
    @Override
    public int idx() { return IDX; }
}
