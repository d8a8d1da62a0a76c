/*
 * Maps a mouse press and release onto the notations of legal actions that match them. Both points
 * must resolve to exactly one cell. Each generated action is then tested by its type index: add,
 * move or remove.
 */
package game.walton.dale.archworm;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

import game.GameController;

import java.util.Arrays;

public class ArchwormController extends GameController
{
	public ArchwormController(final Game game, final int width, final int height)
	{
		super(game, width, height);
		// Cell spacing is scaled up to match the board skin's SIZE_SCALE_FACTOR.
		this.cellSize *= ArchwormBoard.SIZE_SCALE_FACTOR;
	}

	@Override
	public String[] clickActions(final Drawer drawer, final Domain dom, final int downX, final int downY, final int upX, final int upY, final int lastUpX, final int lastUpY, final boolean isFlip)
	{
		final int[] cellUp = closestCell(dom, upX, upY, false);
		if (cellUp == null)
			return null;
		if (cellUp.length != 1 || cellUp[0] == -1)
			return null;
		
		final int[] cellDown = closestCell(dom, downX, downY, true);
		if (cellDown == null)
			return null;
		if (cellDown.length != 1 || cellDown[0] == -1)
			return null;
		
		System.out.println("Finding move for "+cellDown[0]+"-"+cellUp[0]);
		try
		{
			final String[] prompts = new String[dom.numActions()];
			int count = 0;
			for (final ActionInstance ai : dom.generateActions())
			{
				// Match the click against each action by its type index
				switch (ai.idx())
				{
				case AddEgg.IDX:
					// An add matches when released on its target and pressed on the same cell (a
					// plain click) or on its off-board source.
					if (cellUp[0] == ai.toCell(dom) && (cellDown[0] == cellUp[0] || cellDown[0] == ai.fromCell(dom)))
						prompts[count++] = ai.notation(dom);
					break;
				case MoveEgg.IDX:
					if (cellUp[0] == ai.toCell(dom) && cellDown[0] == ai.fromCell(dom))
						prompts[count++] = ai.notation(dom);
					break;
				case RemoveEgg.IDX:
					// A remove matches when pressed on the egg's cell and released either there or
					// on the off-board cell it returns to.
					if (cellDown[0] == ai.fromCell(dom) && (cellDown[0] == cellUp[0] || cellUp[0] == ai.toCell(dom)))
						prompts[count++] = ai.notation(dom);
					break;
				}
			}
			// The buffer is sized by numActions, and only the filled prefix is returned, so an
			// empty array means no action matched.
			return Arrays.copyOf(prompts, count);
		}
		catch (final Exception e)
		{
			// Any failure is printed and the method falls through to return null.
			e.printStackTrace();
		}
		return null;
	}
}
