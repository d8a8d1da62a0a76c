/*
 * Add action that selects a worker on one cell and carries the successor state.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

import game.Santorini.state.SantoriniState;

public class SelectWorker extends Add {
	public static final int IDX = 1008;
	
	public final SantoriniState nextState;
	
	public SelectWorker(long relhash, int i, SantoriniState nextState) {
		super(relhash, i);
		this.nextState = nextState;
	}
	
	@Override public String notation(Domain resolver) {
		// Notation is "Select " followed by the cell description from toCell.
		return "Select " + ((Game)resolver).topology().cellToDescription(toCell(resolver));
	}

	@Override public int idx() { return IDX; }
}
