/*
 * Option action that chooses a direction and carries the successor state; dir is also the Option
 * index.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Option;

import game.Santorini.state.SantoriniState;

public class DirectionOptions extends Option {
	public static final int IDX = 1030;
	
	public final SantoriniState nextState;
	public final int dir;
	
	public DirectionOptions(long relhash, int dir, String desc, SantoriniState nextState) {
		super(relhash, dir, desc);
		this.nextState = nextState;
		this.dir = dir;
	}
	
	@Override public int idx() { return IDX; }
}
