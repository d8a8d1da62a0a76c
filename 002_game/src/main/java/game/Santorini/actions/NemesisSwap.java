/*
 * Option action carrying two destination cells, to0 and to1. Unlike most actions here, it holds no
 * successor state.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Option;

public class NemesisSwap extends Option {
	public static final int IDX = 1021;
	
	public final int to0;
	public final int to1;
	
	public NemesisSwap(long relhash, int option, String desc, int to0, int to1) {
		super(relhash, option, desc);
		this.to0 = to0;
		this.to1 = to1;
	}

	@Override public int idx() { return IDX; }
}
