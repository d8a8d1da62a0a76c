/*
 * Action that removes the animals along a straight row of three or four cells. A via2 of -1 marks
 * the three-cell form, and notation and keyCells both list the cells in row order.
 */
package game.fikes.mammalath;

import aiai.core.action.hashless.Remove;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class FlipRow extends Remove {
	final int via;
	final int via2;
	final int to;

	/**
	 * The cells run from, via, via2, to along one line; from is held by the Remove superclass and
	 * read back through cell().
	 */
	public FlipRow(int from, int via, int via2, int to) {
		super(from);
		this.to = to;
		this.via = via;
		this.via2 = via2;
	}

	public FlipRow(int from, int via, int to) {
		this(from, via, -1, to);
	}

	@Override
	public String notation(Domain resolver) {
		Topology t = ((Game) resolver).topology();
		if (via2 == -1)
			return "Flip " + t.cellToDescription(getFrom()) + "," + t.cellToDescription(via) + ","
					+ t.cellToDescription(getTo());
		else
			return "Flip " + t.cellToDescription(getFrom()) + "," + t.cellToDescription(via) + ","
				   + t.cellToDescription(via2) + "," + t.cellToDescription(getTo());
	}

	@Override
	public int[] keyCells(Domain resolver) {
		if (via2 == -1)
			return new int[] {  cell(), via, to };
		else
			return new int[] { cell(), via, via2, to };
	}

	/**
	 * Returns the far end of the row, so applyAction can flip both ends through fromCell and
	 * toCell.
	 */
	@Override
	public int toCell(Domain resolver) {
		return to;
	}

	private int getFrom() {
		return cell();
	}

	private int getTo() {
		return to;
	}

}
