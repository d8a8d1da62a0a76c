/*
 * Add action for an egg whose source is an off-board cell chosen by the mover. Its notation shows
 * a blank source before the target cell description.
 */
package game.walton.dale.archworm;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

/**
 * Action to represent adding an egg to a square
 */
public class AddEgg extends Add
{
	public AddEgg(final int cell)
	{
		super(cell);
	}

	@Override public int fromCell(final Domain resolver)
	{
		// The source is an index just past the game's board array: board.length for mover 1 and
		// board.length+1 for any other mover. With 50 board entries, mover 1 gives 50 and mover 2
		// gives 51.
		return ((ArchwormGame)resolver).mover == 1 ? ((ArchwormGame)resolver).board.length : ((ArchwormGame)resolver).board.length+1;
	}

	@Override public int toCell(final Domain resolver)
	{
		return super.toCell(resolver);
	}

	@Override public String notation(final Domain resolver)
	{
		final Topology t = ((Game)resolver).topology();
		// A placed egg reads as "--:" followed by the target's description.
		return "--:"+t.cellToDescription(toCell(resolver));
	}
}
