/*
 * Holds one capture sequence: the start cell, every landing cell in order, and the board of enemy
 * cells taken. The game reads these fields in applyAction and the drawer reads them to draw the
 * path.
 */
package game.Draughts.international;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.utility.bitboard.IBitBoard2D;

public final class IJump extends AbstractActionInstance
{
	final int from;
	final IBitBoard2D captures;
	/**
	 * There is one landing per captured piece, copied from the game's jump stack. The last entry
	 * is the destination that toCell reports.
	 */
	final int[] landings;

	public IJump(int from, int[] landings, IBitBoard2D captures)
	{
		this.from = from;
		this.captures = captures;
		this.landings = landings;
	}

	public <T extends Domain> int fromCell(T resolver)
	{
		return from;
	}

	public <T extends Domain> int toCell(T resolver)
	{
		return landings[landings.length-1];
	}

	public <T extends Domain> String notation(T resolver)
	{
		// The resolver must be an InternationalDraughtsGame, otherwise the cast throws.
		InternationalDraughtsGame game = (InternationalDraughtsGame)resolver;
		StringBuilder sb = new StringBuilder();
		sb.append(InternationalDraughtsGame.cellName(game.topology(), from));
		// Each landing is appended after an 'x', so starting on 32 and landing on 23 then 14
		// prints 32x23x14.
		for (int cell : landings)
			sb.append('x').append( InternationalDraughtsGame.cellName(game.topology(), cell));
		return sb.toString();
	}


	public ActionDisplayStyle displayStyle()
	{	return ActionDisplayStyle.DEFAULT;
	}

	public ActionDisplayType displayType()
	{	return ActionDisplayType.TRANSLATE;
	}

	/**
	 * IDraughtsDrawer switches on this value to choose the jump rendering.
	 */
	public static final int IDX = 102;
	public int idx() { return IDX; }

}
