/*
 * Describes placing a dome on one cell, optionally from a worker cell, and keeps a height value
 * and two caller-supplied states, normalNextState and nextState. notation and fromCell treat a
 * negative worker the same way the plain tile build does.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.Jotunheim.state.JotunheimState;

public class BuildDome extends Add
{

    public final JotunheimState nextState;
    public final JotunheimState normalNextState;
    public final int worker;
    public final int height;
    
    public static final int IDX = 1002;
    
    public BuildDome(long relhash, int cell, int height, int worker,
            JotunheimState normalNextState, JotunheimState nextState)
    {
        super(relhash, cell);
        this.nextState = nextState;
        this.normalNextState = normalNextState;
        this.height = height;
        this.worker = worker;
    }
    public String notation(Domain resolver)
    {    
        Topology t = ((Game)resolver).topology();
        return "Dome-" + t.cellToDescription(toCell(resolver)) + (worker < 0 ? "" : " using " + t.cellToDescription(worker));
    }
    public int fromCell(Domain resolver)
    {
        // A negative worker makes the action start where it ends, at the dome cell, so it has no
        // separate origin.
        return worker < 0 ? cell() : worker;
    }
    public int idx() { return IDX; }
    
}
