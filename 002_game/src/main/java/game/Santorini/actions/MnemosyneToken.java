/*
 * Option at fixed index 0 labelled "Leave Token", carrying an old position, a new position, a
 * style, an extended state array and the successor state. The array is stored as given, not
 * copied.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Option;

import game.Santorini.state.SantoriniState;

public class MnemosyneToken extends Option {
	public static final int IDX = 1007;
	
	public final int oldPos;
	public final int newPos;
	public final int style;
	public final int[] extendedState;
	public final SantoriniState nextState;

	public MnemosyneToken(long relhash, int oldPos, int newPos, int style, int[] extendedState, SantoriniState nextState) {
		super(relhash, 0, "Leave Token");
		this.oldPos = oldPos;
		this.newPos = newPos;
		this.style = style;
		this.extendedState = extendedState;
		this.nextState = nextState;
	}

	@Override public int idx() { return IDX; }
}
