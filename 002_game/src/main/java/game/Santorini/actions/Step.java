/*
 * Basic move of a piece from one cell to another, and the base class for CustomStep and
 * TunnelStep. It carries the successor state and a forced flag: forced moves show "=>" in dashed
 * style, normal moves "->" in default style.
 */
package game.Santorini.actions;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.Santorini.SantoriniConstants;
import game.Santorini.state.SantoriniState;

public class Step extends Translate {
	public static final int IDX = 1000;
	
	public final SantoriniState nextState;
	public final boolean isForced;

	public Step(long relhash, int from, int to, boolean forced, SantoriniState nextState) {
		super(relhash, from, to);
		this.nextState = nextState;
		this.isForced = forced;
	}

	public boolean isForced() { return isForced; }
	/**
	 * By default the original target is the actual destination; CustomStep overrides this.
	 */
	public int origTo() { return getTo(); }
	/**
	 * Read from SantoriniConstants.moveDirection by from and to, so both must be valid indexes
	 * into that table.
	 */
	public int direction() { return SantoriniConstants.moveDirection[getFrom()][getTo()]; }

	@Override public String notation(Domain resolver) {
		Topology t = ((Game)resolver).topology();
		return t.cellToDescription(fromCell(resolver)) +
				(isForced ? "=>" : "->") + t.cellToDescription(toCell(resolver));
	}

	@Override public ActionDisplayStyle displayStyle() {
		return isForced ? ActionDisplayStyle.DASHED : ActionDisplayStyle.DEFAULT;
	}

	@Override public int idx() { return IDX; }
}
