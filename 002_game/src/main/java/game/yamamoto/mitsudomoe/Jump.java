/*
 * Ball jump along a ray of cells that lands on ray[ridx]. It keeps the ray and the index so
 * applyAction can visit the cells jumped over, ray[0] to ray[ridx - 1].
 */
package game.yamamoto.mitsudomoe;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public final class Jump extends Translate {

	final int[] ray;
	final int ridx;

	public Jump(final int from, final int[] ray, final int ridx) {
		super(from, ray[ridx]);
		this.ray = ray;
		this.ridx = ridx;
	}

	@Override
	public String notation(final Domain resolver) {
		final Topology t = ((Game) resolver).topology();
		return "Jump " + t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver));
	}

	/**
	 * Differs from Translate.IDX, so applyAction can tell a jump from a plain ball move.
	 */
	public static final int IDX = 100;

	@Override
	public int idx() {
		return IDX;
	}

}
