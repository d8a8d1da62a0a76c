/*
 * An action that converts one patch of empty cells, kept as a bitboard whose set cells are the
 * patch. Its key cells are every cell of the patch, and both fromCell and toCell report the lowest
 * set cell, which the notation uses. GameDrawer and ImploGame recognise it by its IDX of 10.
 * ImploGame reads the package-private patch field straight from the chosen action when applying
 * it.
 */
package game.LBM.implo;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.IBitBoard2D;

public final class ConvertPatch implements ActionInstance
{
	/**
	 * Read directly by ImploGame.applyNthAction; the cells here are claimed as they stand.
	 */
	final IBitBoard2D	patch;

	public ConvertPatch(final IBitBoard2D p)
	{
		patch = p;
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
		// A cell is key exactly when its bit is set in the patch.
		return patch.get(cell);
	}

	@Override
	public <T extends Domain> boolean isKeyCode(final T resolver, final int code)
	{
		return false;
	}

	@Override
	public <T extends Domain> int fromCell(final T resolver)
	{
		// Lowest set cell, or a negative value if the patch is empty, since iteration elsewhere
		// stops on a negative result.
		return patch.nextSetBit(0);
	}

	@Override
	public <T extends Domain> int toCell(final T resolver)
	{
		return patch.nextSetBit(0);
	}

	@Override
	public <T extends Domain> int[] keyCells(final T resolver)
	{
		return BitBoard2DUtils.toArray(patch);
	}

	@Override
	public <T extends Domain> long relativeHash(final T resolver)
	{
		// A constant -1, the same value for every patch.
		return -1;
	}

	@Override
	public <T extends Domain> String notation(final T resolver)
	{
		// Casts the resolver to Game, so calling this with any other Domain throws
		// ClassCastException.
		return "Convert patch containing " + ((Game)resolver).topology().cellToDescription(toCell(resolver));
	}

	@Override
	public ActionDisplayType displayType()
	{
		return ActionDisplayType.ADD;
	}

	@Override
	public ActionDisplayStyle displayStyle()
	{
		return ActionDisplayStyle.DEFAULT;
	}

	public static final int	IDX		= 10;

	@Override
	public int idx()
	{
		return IDX;
	}
}
