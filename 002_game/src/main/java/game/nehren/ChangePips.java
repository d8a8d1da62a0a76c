/*
 * Action that puts a pip count on a cell, shown as a translate from the cell Triad.offCell gives
 * for the current owner and that count to the target cell.
 */
package game.nehren;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class ChangePips extends AbstractActionInstance {
	final int cell, pips;

	public ChangePips(final int cell, final int pips) {
		this.cell = cell;
		this.pips = pips;
	}

	@Override
	public int fromCell(final Domain resolver) {
		// The resolver must be a Triad; any other Domain fails this cast.
		final Triad triad = (Triad)resolver;
		return triad.offCell(triad.getOwner(), pips);
	}

	@Override
	public int toCell(final Domain resolver) {
		return cell;
	}

	@Override
	public ActionDisplayType displayType() {
		return ActionDisplayType.TRANSLATE;
	}

	public int cell() {
		return cell;
	}

	public int pips() {
		return pips;
	}

	@Override
	public int idx() {return IDX;}

	@Override
	public <T extends Domain> String notation(final T resolver) {
		final Topology t=((Game)resolver).topology();
		// The text is the topology's description of the cell, then "->", then the pip count, e.g.
		// ending "->3".
		return new StringBuilder().append(t.cellToDescription(cell)).append("->").append(pips).toString();
	}

	public static final int IDX=15;
}
