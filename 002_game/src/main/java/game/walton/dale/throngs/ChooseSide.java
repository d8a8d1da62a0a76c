/*
 * An option that carries a choice number and fixed notation text, and reports kind 6.
 */
package game.walton.dale.throngs;

import aiai.core.action.hashless.Option;

public final class ChooseSide extends Option {
	public final static int IDX = 6;

	public ChooseSide(int choice, String notation) {
		super(choice,notation);
	}
	@Override
	public int idx() {
		return IDX;
	}

}
