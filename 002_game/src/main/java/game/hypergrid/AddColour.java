/*
 * Places a piece of a given colour on a board cell. Its source is the off-board cell for that
 * colour, and its target is mapped through Hypergrid.BOARD_CELLS.
 */
package game.hypergrid;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

public final class AddColour extends Add implements HypergridAction {
	final int colour;
	public static final int IDX = 6;
	public AddColour(final int cell, int colour) {
		super(cell);
		this.colour = colour;
	}

	@Override
	public String notation(Domain resolver) {
		return Hypergrid.COLOUR_NAMES[colour] + "-" + Hypergrid.CELL_NAMES[toCell(resolver)];
	}

	@Override
	public int fromCell(Domain resolver) {
		return Hypergrid.offColourCell(colour);
	}

	@Override
	public final int idx() {
		return IDX;
	}

	@Override
	public int toCell(Domain resolver) {
		return Hypergrid.BOARD_CELLS[super.toCell(resolver)];
	}

	@Override
	public int trueFrom() {
		return cell();
	}

	@Override
	public int trueTo() {
		// There is no destination and no stack level, so trueTo and level both return -1, and
		// FeatureController's level matching skips this action.
		return -1;
	}

	@Override
	public int level() {
		return -1;
	}

}
