/*
 * Removes one level from a single cell's stack. There is no target, so toCell returns -1, while
 * trueFrom and trueTo both return the raw cell index.
 */
package game.hypergrid;

import aiai.core.action.hashless.Capture;
import aiai.core.domain.Domain;

public final class Burn extends Capture implements HypergridAction {
	final int level;
	public static final int IDX = 1;
	public Burn(final int cell, int level) {
		super(cell);
		this.level = level;
	}

	@Override
	public String notation(final Domain resolver) {
		// Formats as "Burn <cell>/<level>(<level name>)" and casts resolver to Hypergrid to get
		// the level name.
		return "Burn " + Hypergrid.CELL_NAMES[fromCell(resolver)] + "/" + level + "("+((Hypergrid)resolver).levelName(cell(), level)+")";
	}

	@Override
	public final int idx() {
		return IDX;
	}

	@Override
	public int fromCell(Domain resolver) {
		return Hypergrid.BOARD_CELLS[super.fromCell(resolver)];
	}

	@Override
	public int toCell(Domain resolver) {
		return -1;
	}

	@Override
	public int trueFrom() {
		return cell();
	}

	@Override
	public int trueTo() {
		return cell();
	}

	@Override
	public int level() {
		return level;
	}

}
