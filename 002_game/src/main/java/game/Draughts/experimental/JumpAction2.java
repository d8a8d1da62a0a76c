/*
 * Holds one capture hop as a starting cell and a direction code (0 NE, 1 SE, 2 SW, 3 NW), and the
 * game's applyAction reads both fields directly. The destination is the second cell on the
 * topology radial in that direction, past the captured piece. notation joins the descriptions of
 * the start and landing cells with a hyphen.
 */
package game.Draughts.experimental;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

/**
 * Representation of a single hop of a Draughts piece, i.e. a sequence of these strung
 * together make up a capture sequence.
 */
public class JumpAction2 extends AbstractActionInstance
{
	final int	cell, dirn;

	public static final int IDX = 103;

	public JumpAction2(int cell, int dirn)
	{
		this.cell = cell;
		this.dirn = dirn;
	}

	@Override
	public <T extends Domain> int fromCell(T resolver)
	{
		return cell;
	}

	@Override
	public int toCell(Domain resolver)
	{
		DraughtsGameDoNotUse g = (DraughtsGameDoNotUse) resolver;

		return g.topology().radials()[cell][dirn][1];
	}

	@Override
	public ActionDisplayType displayType()
	{
		return ActionDisplayType.TRANSLATE;
	}

	@Override
	public String notation(Domain resolver)
	{
		Topology t = ((Game) resolver).topology();

		return t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver));
	}

	@Override
	public int idx()
	{
		return IDX;
	}


}
