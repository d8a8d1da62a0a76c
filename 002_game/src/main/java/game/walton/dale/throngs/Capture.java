/*
 * A one-cell action on the captured cell, built on the library's single-cell Add base. Its
 * notation prints "Capture" and the cell description, and idx() reports 1.
 */
package game.walton.dale.throngs;

import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public final class Capture extends aiai.core.action.hashless.Add {
	public final static int IDX = 1;
	/**
	 * @param to the cell being captured
	 */
	public Capture(int to) {
		super(to);
	}
	@Override
	public String notation(Domain resolver) {
		return "Capture "+((Game)resolver).topology().cellToDescription(toCell(resolver));
	}
	@Override
	public int idx() {
		return IDX;
	}

}
