/*
 * Action in which the mover's pieces at from and via shove the opposing piece at to into the empty
 * cell. DohyoGame's applyAction matches it by IDX 1 and reads empty directly.
 */
package game.leduc.dohyo;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class Push extends Translate
{
	final int via;
	final int empty;
	public static final int IDX = 1;

	public Push(final int from, final int via, final int to, final int empty)
	{
		super(from, to);
		this.via = via;
		this.empty = empty;
	}

	@Override
	public String notation(final Domain resolver)
	{
		Topology t = ((Game) resolver).topology();
		return "Push " + t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver));
	}

	@Override
	public <T extends Domain> int[] keyCells(final T resolver)
	{
		// Reports all four cells the push depends on, not just from and to.
		return new int[] { getFrom(), getTo(), this.via, this.empty, };
	}

	@Override
	public int idx()
	{
		return IDX;
	}

}
