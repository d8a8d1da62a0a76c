/*
 * A two-cell action labelled "Add" in its notation. Its from and to cells go straight to the
 * Translate base, and idx() reports kind 3.
 */
package game.walton.dale.throngs;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public final class AddMove extends Translate {
	public final static int IDX = 3;

	public AddMove(int from, int to) {
		super(from,to);
	}
	@Override
	public String notation(Domain resolver) {
		Game ctx = (Game)resolver;
		Topology t = ctx.topology();
		// Both cells are turned into text through the game topology and joined with a hyphen after
		// the prefix.
		return "Add "+t.cellToDescription(fromCell(resolver))+"-"+t.cellToDescription(toCell(resolver));
	}
	@Override
	public int idx() {
		return IDX;
	}

}
