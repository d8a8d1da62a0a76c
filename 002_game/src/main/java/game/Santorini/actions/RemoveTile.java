/*
 * Remove action that takes a tile off one cell and carries the successor state.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Remove;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

import game.Santorini.state.SantoriniState;

public class RemoveTile extends Remove {
	public static final int IDX = 1016;
	
	public final SantoriniState nextState;

	public RemoveTile(long relhash, int i, SantoriniState nextState) {
		super(relhash, i);
		this.nextState = nextState;
	}
	
	@Override public String notation(Domain resolver) {
		// The cell is read via fromCell, giving "-" followed by its description.
		return "-" + ((Game)resolver).topology().cellToDescription(fromCell(resolver));
	}

	@Override public int idx() { return IDX; }
}
