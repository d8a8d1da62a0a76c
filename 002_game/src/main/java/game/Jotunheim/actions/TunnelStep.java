/*
 * Extends Step with a workerBits value and its own rendering: notation joins the source and
 * destination cell descriptions with a double-headed arrow, and idx reports IDX.
 */
package game.Jotunheim.actions;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.Jotunheim.state.JotunheimState;

public class TunnelStep extends Step {

	public final int workerBits;


	public TunnelStep(long relhash, int from, int to, boolean isPrizeFirstMove, boolean forced, int workerBits, JotunheimState nextState) {
		super(relhash, from, to, isPrizeFirstMove, forced, nextState);
		this.workerBits = workerBits;
	}


	@Override
	public String notation(Domain resolver) {
		Topology t = ((Game)resolver).topology();
		// Example: a forced step with the prize flag reads "P " + from + "=>>" + to, and an
		// unforced step without it reads from + "->>" + to.
		return (isPrizeFirstMove ? "P " : "") + t.cellToDescription(fromCell(resolver)) + (isForced ? "=>>" : "->>") + t.cellToDescription(toCell(resolver));
	}


	@Override
	public ActionDisplayStyle displayStyle() {
		// Forced steps draw dashed, and both styles are coloured.
		return isForced ? ActionDisplayStyle.DASHED_COLOURED : ActionDisplayStyle.COLOURED;
	}


	@Override
	public int idx() {
		return IDX;
	}


	public static final int IDX = 1024;

}
