/*
 * Holds a promote action, with one cell to crown and two cells whose pieces are removed. It
 * reports the crowned cell as both source and target and writes notation as the three cell names
 * joined by "x", crowned cell first.
 */
package game.duggan.kiar;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public final class Promotion extends AbstractActionInstance {

	/**
	 * KiarGame switches on this value next to the engine's own action indices, so it must differ
	 * from theirs or the switch will not compile.
	 */
	public static final int IDX = 15;
	
	final int promotion, remove1, remove2;
	
	/** Promote one piece of a line of three, removing the other two. 
	 */
	public Promotion(int promotion, int remove1, int remove2) {
		this.promotion = promotion;
		this.remove1 = remove1;
		this.remove2 = remove2;
	}
	
	@Override
	public int fromCell(Domain resolver) {
		return promotion;
	}

	@Override
	public int toCell(Domain resolver) {
		return promotion;
	}

	@Override
	public String notation(Domain resolver) {
		Topology t = ((Game) resolver).topology();
		return t.cellToDescription(promotion) + "x" + t.cellToDescription(remove1) + "x" + t.cellToDescription(remove2);
	}
	
	@Override
	public ActionDisplayType displayType() { return ActionDisplayType.MODIFY; }

	@Override
	public int[] keyCells(Domain resolver) {
		// The crowned cell comes first, followed by the two removed cells.
		return new int[] { promotion, remove1, remove2};
	}

	@Override
	public int idx() {
		return IDX;
	}
	
}
