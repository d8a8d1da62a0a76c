/*
 * Fixed Option at index 14 labelled "Resign", carrying no successor state.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Option;

public class Resign extends Option {
	public static final int IDX = 1025;
	
	public Resign(long relhash) {
		super(relhash, 14, "Resign");
	}

	@Override public int idx() { return IDX; }
}
