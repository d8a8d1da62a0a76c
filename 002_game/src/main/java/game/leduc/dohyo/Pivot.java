/*
 * Action that moves a piece from one neighbour of a pivot cell to another. DohyoGame matches it by
 * IDX 3, and its notation shows only the from and to cells.
 */
package game.leduc.dohyo;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class Pivot extends Translate
{
	final int pivot;
	public static final int IDX = 3;

	public Pivot(final int pivot, final int from, final int to)
	{
		super(from, to);
		this.pivot = pivot;
	}

	@Override
	public String notation(final Domain resolver)
	{
		Topology t = ((Game) resolver).topology();
		return "Pivot " + t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver));
	}

	@Override
	public int idx()
	{
		return IDX;
	}

}
