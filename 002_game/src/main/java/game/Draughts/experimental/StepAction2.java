/*
 * Holds one non-capturing draughts move as a starting cell and a direction code, which the game's
 * applyAction reads directly. notation formats the move as start-destination using the topology's
 * cell descriptions.
 */
package game.Draughts.experimental;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class StepAction2 extends AbstractActionInstance
{
	final int	cell, dirn;

	public static final int IDX = 100;

	public StepAction2(int cell, int dirn)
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
		Game g = (Game) resolver;
		// Index 0 of the radial is the adjacent cell one square away, where JumpAction2 uses index
		// 1.
		return g.topology().radials()[cell][dirn][0];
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
