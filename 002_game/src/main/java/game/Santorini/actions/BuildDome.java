/*
 * Builds a dome on one cell as an Add action, carrying two successor states, nextState and
 * normalNextState, plus the building worker. Its notation is "Dome-" plus the cell, and " using"
 * plus the worker's cell when worker is non-negative.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.Santorini.state.SantoriniState;

public class BuildDome extends Add {
	public static final int IDX = 1002;
	
	public final SantoriniState nextState;
	public final SantoriniState normalNextState;
	public final int worker;

	/**
	 * The constructor takes normalNextState before nextState, the reverse of the field order, so
	 * callers must keep the arguments in this order.
	 */
	public BuildDome(long relhash, int i, int worker, SantoriniState normalNextState, SantoriniState nextState) {
		super(relhash, i);
		this.nextState = nextState;
		this.normalNextState = normalNextState;
		this.worker = worker;
	}
	
	@Override public String notation(Domain resolver) {
		Topology t = ((Game)resolver).topology();
		return "Dome-" + t.cellToDescription(toCell(resolver)) + 
				(worker < 0 ? "" : (" using " + t.cellToDescription(worker)));
	}

	@Override public int idx() { return IDX; }
}
