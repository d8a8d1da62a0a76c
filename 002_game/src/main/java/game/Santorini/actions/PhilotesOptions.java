/*
 * Option action that chooses a god by number; the god value doubles as the Option index, and the
 * successor state is carried along.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Option;

import game.Santorini.state.SantoriniState;

public class PhilotesOptions extends Option {
	public static final int IDX = 1020;
	
	public final SantoriniState nextState;
	public final int god;
	
	public PhilotesOptions(long relhash, int god, String desc, SantoriniState nextState) {
		super(relhash, god, desc);
		this.nextState = nextState;
		this.god = god;
	}

	@Override public int idx() { return IDX; }
}
