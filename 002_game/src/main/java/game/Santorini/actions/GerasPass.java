/*
 * Fixed Option at index 15 labelled as a pass due to Geras, carrying no state.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Option;

public class GerasPass extends Option {
	public static final int IDX = 1004;
	
	public GerasPass(long relhash) {
		super(relhash, 15, "Pass due to Geras");
	}

	@Override public int idx() { return IDX; }
}
