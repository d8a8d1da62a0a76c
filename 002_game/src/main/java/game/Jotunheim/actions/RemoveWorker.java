/*
 * Removes the worker on one cell and carries the caller-supplied next state under type code 1017.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Remove;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

import game.Jotunheim.state.JotunheimState;

public class RemoveWorker extends Remove
{

    public final JotunheimState nextState;
    
    public static final int IDX = 1017;
    public RemoveWorker(long relhash, int cell, JotunheimState nextState)
    {    
        super(relhash, cell);
        this.nextState = nextState;
    }
    
    public String notation(Domain resolver)
    {
        // Prints "Kill-" followed by the description of the cell that fromCell reports.
        return "Kill-" + ((Game)resolver).topology().cellToDescription(fromCell(resolver));
    }
    public int idx() { return IDX; }

}
