/*
 * Add action that places a builder on one cell with its successor state. Its notation is only the
 * cell description, without the prefix the other Add actions here use.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

import game.Santorini.state.SantoriniState;

public class PlaceBuilder extends Add {
	public static final int IDX = 1003;
	
	public final SantoriniState nextState;
	
	public PlaceBuilder(long relhash, int i, SantoriniState nextState) {
		super(relhash, i);
		this.nextState = nextState;
	}
	
	@Override public String notation(Domain resolver) {
		return ((Game)resolver).topology().cellToDescription(toCell(resolver));
	}

	@Override public int idx() { return IDX; }
}
