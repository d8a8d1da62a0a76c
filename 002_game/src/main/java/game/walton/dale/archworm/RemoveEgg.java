/*
 * Remove action for an egg. Its destination is the mover's off-board cell, the same index AddEgg
 * uses as a source, and its notation shows a blank target.
 */
package game.walton.dale.archworm;

import aiai.core.action.standard.Remove;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

/**
 * Action to represent removing an egg from a square
 */
public class RemoveEgg extends Remove
{
	public RemoveEgg(final int cell)
	{
		super(-1L, cell);
	}

	@Override public int fromCell(final Domain resolver)
	{
		return super.fromCell(resolver);
	}

	@Override public int toCell(final Domain resolver)
	{
		// board.length for mover 1 and board.length+1 for any other mover, so removals can be
		// matched by releasing on that cell.
		return ((ArchwormGame)resolver).mover == 1 ? ((ArchwormGame)resolver).board.length : ((ArchwormGame)resolver).board.length+1;
	}

	@Override public String notation(final Domain resolver)
	{
		final Topology t = ((Game)resolver).topology();
		// Removing from cell "a" reads as "a:--".
		return t.cellToDescription(fromCell(resolver))+":--";
	}
}
