/*
 * Option action carrying a signed delta and its successor state.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Option;

import game.Santorini.state.SantoriniState;

public class CheloneOptions extends Option {
	public static final int IDX = 1012;
	
	public final SantoriniState nextState;
	public final int delta;
	
	public CheloneOptions(long relhash, int delta, String desc, SantoriniState nextState) {
		// The Option index is delta + 3, so delta -3 maps to index 0 and delta 0 to index 3.
		super(relhash, (delta + 3), desc);
		this.nextState = nextState;
		this.delta = delta;
	}
	
	@Override public int idx() { return IDX; }
}
