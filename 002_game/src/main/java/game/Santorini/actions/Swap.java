/*
 * Exchange action between two cells that carries the successor state, with inherited notation and
 * display.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Exchange;

import game.Santorini.state.SantoriniState;

public class Swap extends Exchange {
	public static final int IDX = 1011;
	
	public final SantoriniState nextState;
	
	public Swap(long relhash, int from, int to, SantoriniState nextState) {
		super(relhash, from, to);
		this.nextState = nextState;
	}
	
	@Override public int idx() { return IDX; }
}
