/*
 * Translate action for an egg from one cell to another, written as the two cell descriptions
 * joined by a colon.
 */
package game.walton.dale.archworm;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

/**
 * Action to represent moving an egg to a square
 */
public class MoveEgg extends Translate
{
	public MoveEgg(final int from, final int to)
	{
		super(-1L, from, to);
	}

	@Override public String notation(final Domain resolver)
	{
		final Topology t = ((Game)resolver).topology();
		// Moving from cell "a" to cell "b" reads as "a:b".
		return t.cellToDescription(fromCell(resolver))+":"+t.cellToDescription(toCell(resolver));
	}
}
