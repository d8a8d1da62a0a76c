/*
 * Translation action that moves a jumped-over ball during the displace phase; its notation is
 * "Move" followed by the from and to cell names joined by a hyphen.
 */
package game.yamamoto.mitsudomoe;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public final class DisplaceBall extends Translate {

	public DisplaceBall(final int from, final int to) {
		super(from, to);
	}

	@Override
	public String notation(final Domain resolver) {
		final Topology t = ((Game) resolver).topology();
		return "Move " + t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver));
	}

}
