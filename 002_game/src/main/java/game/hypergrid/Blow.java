/*
 * A hypergrid move that shifts one stack level from one cell to another. The raw from and to
 * indices are kept for trueFrom and trueTo, while fromCell and toCell map them through
 * Hypergrid.BOARD_CELLS for display.
 */
package game.hypergrid;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;

public final class Blow extends Translate implements HypergridAction {
	final int level;
	public static final int IDX = 0;
	public Blow(int from, int level, int to) {
		super(from, to);
		this.level = level;
	}

	@Override
	public String notation(Domain resolver) {
		// Produces "Blow <from>-<to>/<level>(<level name>)". The cast means resolver must be a
		// Hypergrid, or a ClassCastException is thrown.
		return "Blow " + Hypergrid.CELL_NAMES[fromCell(resolver)] + "-" + Hypergrid.CELL_NAMES[toCell(resolver)] + "/"
				+ level + "("+((Hypergrid)resolver).levelName(getFrom(), level)+")";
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
		return Hypergrid.BOARD_CELLS[super.toCell(resolver)];
	}

	@Override
	public int trueFrom() {
		return getFrom();
	}

	@Override
	public int trueTo() {
		return getTo();
	}

	@Override
	public int level() {
		return level;
	}

}
