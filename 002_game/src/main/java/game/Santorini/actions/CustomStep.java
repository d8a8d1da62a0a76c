/*
 * Step variant whose landing cell may differ from an original target cell. It stores that target
 * and an explicit direction instead of deriving them from the from and to cells as Step does.
 */
package game.Santorini.actions;

import aiai.core.domain.Domain;

import game.Santorini.state.SantoriniState;

public class CustomStep extends Step {
	private final int origTo;
	private final int direction;
	private final int[] keyCells;
	
	public CustomStep(long relhash, int from, int to, boolean forced, int origTo, int direction, SantoriniState nextState) {
		super(relhash, from, to, forced, nextState);
		this.origTo = origTo;
		this.direction = direction;
		// origTo is included only when it differs from to; for example, from 5, origTo 6 and to 7
		// give {5, 6, 7}.
		keyCells  = to == origTo ? new int[]{from, to} : new int[]{from, origTo, to};
	}
	@Override
	public int origTo() { return origTo; }
	@Override
	public int direction() { return direction; }
	@Override
	public int[] keyCells(Domain resolver) { return keyCells; }
}
