/*
 * Represents a single non-capturing draughts move to the cell one step offset away, mapped from
 * logical to physical indexing by the game bitboard; its priority is 10.
 */
package game.Draughts.english;

import aiai.core.domain.Domain;

public class StepAction extends DraughtsAbstractAction
{

	@Override
	public int priority()
	{
		return 10;
	}

	public static final int IDX = 101;

	public StepAction(int cell, int step)
	{
		super(cell, step);
	}

	@Override
	public int toCell(Domain resolver)
	{
		DraughtsGameBitboard game = (DraughtsGameBitboard) resolver;
		return game.logicalToPhysical(cell() + step());
	}

	@Override
	public int idx()
	{
		return IDX;
	}

}
