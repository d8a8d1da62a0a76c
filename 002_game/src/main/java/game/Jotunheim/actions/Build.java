/*
 * Describes building a tile on one cell, optionally naming the worker cell that builds it, and
 * carries the JotunheimState supplied with it under type code 1001.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.Jotunheim.state.JotunheimState;

public class Build extends Add
{

    public final JotunheimState nextState;
    public final int worker;
    
    public static final int IDX = 1001;
    public Build(long relhash, int cell, int worker, JotunheimState nextState)
    {
        super(relhash, cell);
        this.nextState = nextState;
        this.worker = worker;
    }
    public String notation(Domain resolver)
    {    
        Topology t = ((Game)resolver).topology();
        // With worker 5 the text is the built cell's description, then " using " and cell 5's
        // description; a negative worker drops that suffix.
        return "Tile-" + t.cellToDescription(toCell(resolver)) + (worker < 0 ? "" : " using " + t.cellToDescription(worker));
    }
    public int fromCell(Domain resolver)
    {
        return worker < 0 ? cell() : worker;
    }
    public int idx() { return IDX; }
    
}
