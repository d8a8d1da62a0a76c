/*
 * Add action on one cell that carries its successor state. Its notation is "Tilex2-" plus the cell
 * description, and unlike Build it records no building worker.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

import game.Santorini.state.SantoriniState;

public class DoubleBuild extends Add {
	public static final int IDX = 1015;
	
	public final SantoriniState nextState;

	public DoubleBuild(long relhash, int i, SantoriniState nextState) {
		super(relhash, i);
		this.nextState = nextState;
	}
	
	@Override public String notation(Domain resolver) {
		return "Tilex2-" + ((Game)resolver).topology().cellToDescription(toCell(resolver));
	}

	@Override public int idx() { return IDX; }
}
