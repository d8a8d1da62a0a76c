/*
 * Action that picks the worker on one cell and carries the caller-supplied next state under type
 * code 1008.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

import game.Jotunheim.state.JotunheimState;

public class SelectWorker extends Add
{

    public final JotunheimState nextState;
    
    public static final int IDX = 1008;
    public SelectWorker(long relhash, int cell, JotunheimState nextState)
    {
        super(relhash, cell);
        this.nextState = nextState;
    }
    public String notation(Domain resolver)
    {
        // The notation is "Select " followed by the description of the cell that toCell reports.
        return "Select " + ((Game)resolver).topology().cellToDescription(toCell(resolver));
    }
    public int idx() { return IDX; }
    
}
