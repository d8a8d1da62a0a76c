/*
 * Option with a caller-supplied label and successor state; it uses index 14, the same index as
 * Resign.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Option;

import game.Santorini.state.SantoriniState;

public class SpecialTurn extends Option {
	public static final int IDX = 1023;
	
	public final SantoriniState nextState;

	public SpecialTurn(long relhash, String notation, SantoriniState nextState) {
		super(relhash, 14, notation);
		this.nextState = nextState;
	}

	@Override public int idx() { return IDX; }
}
