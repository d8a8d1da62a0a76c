/*
 * Voluntary pass that carries the state reached by passing, so taking the pass needs no
 * recomputation here.
 */
package game.Santorini.actions;

import aiai.core.action.standard.VoluntaryPass;

import game.Santorini.state.SantoriniState;

public class Pass extends VoluntaryPass {
	public static final int IDX = 1005;
	
	public final SantoriniState nextState;
	
	public Pass(long relhash, SantoriniState nextState) {
		super(relhash);
		this.nextState = nextState;
	}
	
	@Override public int idx() { return IDX; }
}
