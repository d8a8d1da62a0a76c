/*
 * Remove action that takes a worker off one cell and carries the successor state.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Remove;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

import game.Santorini.state.SantoriniState;

public class RemoveWorker extends Remove {
	public static final int IDX = 1017;
	
	public final SantoriniState nextState;

	public RemoveWorker(long relhash, int i, SantoriniState nextState) {
		super(relhash, i);
		this.nextState = nextState;
	}
	
	@Override public String notation(Domain resolver) {
		// The cell comes from fromCell, so the text reads "Kill-" followed by that cell's
		// description.
		return "Kill-" + ((Game)resolver).topology().cellToDescription(fromCell(resolver));
	}

	@Override public int idx() { return IDX; }
}
