/*
 * Ring-placing action on one cell, written as "Add Ring" followed by the topology's name for that
 * cell.
 */
package game.yamamoto.mitsudomoe;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public final class AddRing extends Add {

	public AddRing(final int cell) {
		super(cell);
	}

	@Override
	public String notation(final Domain resolver) {
		return "Add Ring " + ((Game) resolver).topology().cellToDescription(toCell(resolver));
	}

}
