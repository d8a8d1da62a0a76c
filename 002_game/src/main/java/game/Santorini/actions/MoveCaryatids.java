/*
 * Translate action that moves a piece from one cell to another and carries the successor state; it
 * relies on inherited notation and display.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Translate;

import game.Santorini.state.SantoriniState;

public class MoveCaryatids extends Translate {
	public static final int IDX = 1018;
	
	public final SantoriniState nextState;

	public MoveCaryatids(long relhash, int from, int to, SantoriniState nextState) {
		super(relhash, from, to);
		this.nextState = nextState;
	}

	@Override public int idx() { return IDX; }
}
