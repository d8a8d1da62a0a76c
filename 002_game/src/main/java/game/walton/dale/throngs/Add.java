package game.walton.dale.throngs;

import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

/**
 * Action that places a piece on one cell; IDX 0 is its index among the Throngs action kinds,
 * distinct from every other kind shown here.
 */
public final class Add extends aiai.core.action.hashless.Add {
	public final static int IDX = 0;
	/**
	 * @param to the cell a piece is added to
	 */
	public Add(int to) {
		super(to);
	}
	@Override
	public String notation(Domain resolver) {
		return "Add "+((Game)resolver).topology().cellToDescription(toCell(resolver));
	}
	@Override
	public int idx() {
		return IDX;
	}

}
