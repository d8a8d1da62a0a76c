/*
 * Option action that records whether the draw was advanced or simple, with its successor state.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Option;

import game.Santorini.state.SantoriniState;

public class TycheResult extends Option {
	public static final int IDX = 1026;
	
	public final SantoriniState nextState;
	public final boolean advanced;

	public TycheResult(long relhash, boolean advanced, SantoriniState nextState) {
		// Advanced maps to index 0 ("Drew Advanced") and simple maps to index 1 ("Drew Simple").
		super(relhash, (advanced ? 0 : 1), (advanced ? "Drew Advanced" : "Drew Simple"));
		this.nextState = nextState;
		this.advanced = advanced;
	}

	@Override public int idx() { return IDX; }
}
