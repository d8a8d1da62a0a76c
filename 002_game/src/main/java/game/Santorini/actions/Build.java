/*
 * Places one building level on a cell as an Add action, carrying the successor state and the
 * building worker's cell. Its notation is "Tile-" plus the cell description.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.Santorini.state.SantoriniState;

/** Build a simple level	*/
public class Build extends Add {
	public static final int IDX = 1001;
	
	public final SantoriniState nextState;
	public final int worker;

	public Build(long relhash, int i, int worker, SantoriniState nextState) {
		super(relhash, i);
		this.nextState = nextState;
		this.worker = worker;
	}
	
	@Override public String notation(Domain resolver) {
		Topology t = ((Game)resolver).topology();
		// A negative worker means no worker is named, so the " using ..." suffix is left off.
		return "Tile-" + t.cellToDescription(toCell(resolver)) + 
				(worker < 0 ? "" : (" using " + t.cellToDescription(worker)));
	}

	@Override public int idx() { return IDX; }
}
