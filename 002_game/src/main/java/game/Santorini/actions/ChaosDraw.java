/*
 * Option action that picks one power by index and carries the successor state.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Option;

import game.Santorini.SantoriniGame;
import game.Santorini.state.SantoriniState;

public class ChaosDraw extends Option {
	public static final int IDX = 1029;
	
	public final SantoriniState nextState;
	public final int power;
	
	public ChaosDraw(long relhash, int power, SantoriniState nextState) {
		// The label is read from SantoriniGame.CHAOS_POWERS, so power must be a valid index into
		// that array or construction throws.
		super(relhash, power, SantoriniGame.CHAOS_POWERS[power].displayName);
		this.nextState = nextState;
		this.power = power;
	}
	
	@Override public int idx() { return IDX; }
}
