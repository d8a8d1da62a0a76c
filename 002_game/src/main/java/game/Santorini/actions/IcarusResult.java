/*
 * Option action that records a success or failure outcome with its successor state.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Option;

import game.Santorini.state.SantoriniState;

public class IcarusResult extends Option {
	public static final int IDX = 1022;
	
	public final SantoriniState nextState;
	public final boolean success;

	public IcarusResult(long relhash, boolean success, SantoriniState nextState) {
		// Success maps to index 0 with the label "Success", and failure maps to index 1 with the
		// label "Failure".
		super(relhash, (success ? 0 : 1), (success ? "Success" : "Failure"));
		this.nextState = nextState;
		this.success = success;
	}

	@Override public int idx() { return IDX; }
}
