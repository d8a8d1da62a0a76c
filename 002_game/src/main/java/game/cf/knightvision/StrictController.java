/*
 * Turns a mouse drag or click into the notations of the legal moves it could mean. Both end points
 * must resolve to exactly one cell. A move matches if it goes from the press cell to the release
 * cell, or if it is a placement with no source cell (fromCell -1) and the press and release land
 * on the same cell.
 */
package game.cf.knightvision;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

import game.GameController;

import java.util.ArrayList;
import java.util.List;

public class StrictController extends GameController
{
	public StrictController(final Game game, final int dialWidth, final int dialHeight)
	{
		super(game, dialWidth, dialHeight);
	}

	@Override
	public String[] clickActions(final Drawer drawer, final Domain dom, final int downX, final int downY,
		final int upX, final int upY, final int lastUpX, final int lastUpY, final boolean isFlip)
	{
		// A result longer than one entry counts as ambiguous and gives no move, the same as no
		// cell at all.
		final int[] cellUp = closestCell(dom, upX, upY, false);
		if (null == cellUp || cellUp.length > 1)
			return null;
		final int[] cellDown = closestCell(dom, downX, downY, true);
		if (null == cellDown || cellDown.length > 1)
			return null;

		final List<? extends ActionInstance> allMoves;
		// If move generation fails, the stack trace is printed and null is returned, so the caller
		// gets no prompts.
		try
		{
			allMoves = dom.generateActions();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return null;
		}
		final List<ActionInstance> actions = new ArrayList<ActionInstance>();
		for (final ActionInstance ai : allMoves)
		{
			if (ai.fromCell(dom) == cellDown[0] && ai.toCell(dom) == cellUp[0]
					|| ai.fromCell(dom) == -1 && ai.toCell(dom) == cellUp[0] && cellDown[0] == cellUp[0])
				actions.add(ai);
		}
		// When no move matches, this returns an empty array rather than null.
		final String[] prompts = new String[actions.size()];
		for (int i = 0; i < actions.size(); ++i)
			prompts[i] = actions.get(i).notation(dom);
		return prompts;
	}
}
