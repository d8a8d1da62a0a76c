/*
 * Step variant that also records a workerBits value. Its notation uses double arrows, "->>" or
 * "=>>" when forced.
 */
package game.Santorini.actions;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.Santorini.state.SantoriniState;

public class TunnelStep extends Step {
	public static final int IDX = 1024;

	public final int workerBits;
	
	public TunnelStep(long relhash, int from, int to, boolean forced, int bits, SantoriniState nextState) {
		super(relhash, from, to, forced, nextState);
		this.workerBits = bits;
	}
	
	@Override public String notation(Domain resolver) {
		Topology t = ((Game)resolver).topology();
		return t.cellToDescription(fromCell(resolver)) +
				(isForced ? "=>>" : "->>") + t.cellToDescription(toCell(resolver));
	}
	
	/**
	 * Always coloured to set it apart from plain steps, and dashed as well when forced, following
	 * Step's forced flag.
	 */
	@Override public ActionDisplayStyle displayStyle() { return isForced ? ActionDisplayStyle.DASHED_COLOURED : ActionDisplayStyle.COLOURED; }

	@Override public int idx() { return IDX; }
}
