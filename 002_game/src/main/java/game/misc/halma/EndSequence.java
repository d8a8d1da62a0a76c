/*
 * An "End Turn" option whose origin and destination are both the given cell, with priority zero.
 */
package game.misc.halma;

import aiai.core.action.hashless.Option;
import aiai.core.domain.Domain;

public class EndSequence extends Option
{
	final int cell;

	public EndSequence(int cell)
	{
		super(0, "End Turn");
		this.cell = cell;
	}

	@Override public int fromCell(Domain resolver)
	{
		return cell;
	}

	@Override public int toCell(Domain resolver)
	{
		return cell;
	}

	@Override public int priority()
	{
		return 0;
	}
}
