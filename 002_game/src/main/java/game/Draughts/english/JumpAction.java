/*
 * Represents one draughts capture hop whose destination lies twice the step offset from the
 * starting cell, mapped to a physical cell by the game bitboard; its priority is 1.
 */
package game.Draughts.english;

import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;

public class JumpAction extends DraughtsAbstractAction
{

	@Override
	public int priority()
	{
		return 1;
	}

	public static final int IDX = 104;

	public JumpAction(int cell, int step)
	{
		super(cell, step);
	}

	@Override
	public int toCell(Domain resolver)
	{
		DraughtsGameBitboard game = (DraughtsGameBitboard) resolver;
		// For example, cell 10 with step 4 gives logical cell 18 before conversion.
		return game.logicalToPhysical(cell() + 2 * step());
	}

	@Override
	public ActionDisplayType displayType()
	{
		return ActionDisplayType.TRANSLATE;
	}

	@Override
	public int idx()
	{
		return IDX;
	}


}
