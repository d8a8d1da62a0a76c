/*
 * An action that removes a whole group of stones, kept as a bitboard whose set cells are the
 * group. Every cell of the group is a key cell, while fromCell and toCell both report the lowest
 * set cell, which the notation names. GameDrawer and ImploGame identify it by IDX 11.
 * ImploGame.applyNthAction passes the package-private group field straight to its removal step.
 */
package game.LBM.implo;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.IBitBoard2D;

public final class RemoveGroup implements ActionInstance
{
	/**
	 * Not copied; the removal step reads these cells as they are.
	 */
	final IBitBoard2D	group;

	public RemoveGroup(final IBitBoard2D g)
	{
		group = g;
	}

	@Override
	public int priority()
	{
		return 0;
	}

	@Override
	public boolean isPass()
	{
		return false;
	}

	@Override
	public boolean isSwapSides()
	{
		return false;
	}

	@Override
	public <T extends Domain> boolean isKeyCell(final T resolver, final int cell)
	{
		// A cell is key exactly when its bit is set in the group.
		return group.get(cell);
	}

	@Override
	public <T extends Domain> boolean isKeyCode(final T resolver, final int code)
	{
		return false;
	}

	@Override
	public <T extends Domain> int fromCell(final T resolver)
	{
		// Lowest set cell; ImploGame also uses this cell to decide which colour plane the group is
		// cleared from.
		return group.nextSetBit(0);
	}

	@Override
	public <T extends Domain> int toCell(final T resolver)
	{
		return group.nextSetBit(0);
	}

	@Override
	public <T extends Domain> int[] keyCells(final T resolver)
	{
		return BitBoard2DUtils.toArray(group);
	}

	@Override
	public <T extends Domain> long relativeHash(final T resolver)
	{
		// A constant -1, the same value for every group.
		return -1;
	}

	@Override
	public <T extends Domain> String notation(final T resolver)
	{
		// Casts the resolver to Game, so any other Domain throws ClassCastException here.
		return "Remove group containing " + ((Game)resolver).topology().cellToDescription(toCell(resolver));
	}

	@Override
	public ActionDisplayType displayType()
	{
		return ActionDisplayType.REMOVE;
	}

	@Override
	public ActionDisplayStyle displayStyle()
	{
		return ActionDisplayStyle.DEFAULT;
	}

	public static final int	IDX	= 11;

	@Override
	public int idx()
	{
		return IDX;
	}
}
