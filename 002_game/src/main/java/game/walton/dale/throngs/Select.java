/*
 * A one-cell action on the selected cell, built on the library's single-cell Add base. Its
 * notation prints "Select" and the cell description, and idx() reports 7.
 */
package game.walton.dale.throngs;

import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public final class Select extends aiai.core.action.hashless.Add {
	public final static int IDX = 7;
	/**
	 * @param to the cell being selected
	 */
	public Select(int to) {
		super(to);
	}
	@Override
	public String notation(Domain resolver) {
		return "Select "+((Game)resolver).topology().cellToDescription(toCell(resolver));
	}
	@Override
	public int idx() {
		return IDX;
	}

}
