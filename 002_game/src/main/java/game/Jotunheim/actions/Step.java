/*
 * Basic move of a piece from one cell to another, flagged as forced, as a prize first move or
 * both, and carrying the caller-supplied next state. Here origTo and direction come from the
 * endpoints; CustomStep overrides both with stored values.
 */
package game.Jotunheim.actions;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.Jotunheim.JotunheimConstants;
import game.Jotunheim.state.JotunheimState;

public class Step extends Translate
{

    public final JotunheimState nextState;
    public final boolean isPrizeFirstMove;
    public final boolean isForced;
    
    public static final int IDX = 1000;
    public Step(long relhash, int from, int to,
            boolean isPrizeFirstMove, boolean forced, JotunheimState nextState)
    {
        super(relhash, from, to);
        this.nextState = nextState;
        this.isPrizeFirstMove = isPrizeFirstMove;
        this.isForced = forced;
    }
    
    public boolean isForced() { return isForced; }
    
    public int origTo() { return getTo(); }
    /**
     * Looks up moveDirection by from and then by to, so both must be valid indices into that
     * table.
     */
    public int direction() { return JotunheimConstants.moveDirection[getFrom()][getTo()]; }

    public String notation(Domain resolver)
    {
        Topology t = ((Game)resolver).topology();
        // A prize first move starts with "P ", and a forced move uses => instead of ->; a forced
        // move from a to b reads a=>b.
        return (isPrizeFirstMove ? "P " : "") + t.cellToDescription(fromCell(resolver))
                + (isForced ? "=>" : "->") + t.cellToDescription(toCell(resolver));
    }
    
    @Override
    public ActionDisplayStyle displayStyle() 
    { 
        return this.isForced ? ActionDisplayStyle.DASHED : ActionDisplayStyle.DEFAULT; 
    }
    
    public int idx() { return IDX; }
}
