/*
 * Draws the pending moves of an Implo position over the board. renderOneAction dispatches on the
 * action's idx: a plain Add marks its single target cell, while ConvertPatch and RemoveGroup mark
 * every cell they hold, as additions and removals respectively. highlightMoves asks the domain for
 * all legal actions and puts a glowing dot on each key cell. It draws nothing once the position is
 * terminal.
 */
package game.LBM.implo;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.AbstractGameDrawer;
import aiai.core.skin.DisplayFlag;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.util.EnumSet;
import java.util.List;

public class GameDrawer extends AbstractGameDrawer
{
	public GameDrawer(final Game game, final int w, final int h, final EnumSet<DisplayFlag> flags)
	{
		super(game, w, h, flags);
	}

	@Override
	protected void renderOneAction(final Graphics2D g2d, final Domain dom, final ActionInstance ai, final boolean isFlip)
	{
		final int to = ai.toCell(dom);
		// Action idx values not handled here, such as swaps and passes, draw nothing.
		switch (ai.idx())
		{
		case Add.IDX:
			highlightAdd(g2d, to, isFlip);
			break;
		case ConvertPatch.IDX:
			// A patch is shown as an addition on each of its cells, matching its ADD display type.
			for (final int cell : ((ConvertPatch)ai).keyCells(dom))
				highlightAdd(g2d, cell, isFlip);
			break;
		case RemoveGroup.IDX:
			// Every cell of the group is shown as a removal, not just its lowest cell.
			for (final int cell : ((RemoveGroup)ai).keyCells(dom))
				highlightRemove(g2d, cell, isFlip);
			break;
		}
	}

	@Override
	public void highlightMoves(final Domain dom, final Graphics2D g2d, final boolean isFlip)
	{
		try
		{
			// Avoids generating actions for a finished game.
			if (dom.isTerminal())
				return;
			final List<? extends ActionInstance> actions = dom.generateActions();
			for (final ActionInstance m : actions)
				for (final int to : m.keyCells(dom))
				{
					final XYZ posn = posAfterFlip(to, isFlip);
					// Integer sizing: with cellSize 100 the thickness is 5 and the dot size is 20.
					// With a cellSize below 20 the thickness is 0, so the dot has size 0.
					final int thickness = cellSize/20;
					final int size = thickness*4;
					// Wider black glow first (size 20 gives 20/20+4 = 5), then a narrower yellow
					// glow of width 1 on top, then the fill.
					ImageProcessing.drawWithGlowingOutline(g2d, Colours.BLACK.getColour(),
							new Ellipse2D.Double(posn.x-size/2, posn.y-size/2, size, size), 1, size/20+4, 2);
					ImageProcessing.drawWithGlowingOutline(g2d, Colours.YELLOW.getColour(),
							new Ellipse2D.Double(posn.x-size/2, posn.y-size/2, size, size), 1, size/20, 2);

					g2d.fill(new Ellipse2D.Double(posn.x-size/2, posn.y-size/2, size, size));
				}
		} catch (final Exception e)
		{
			// Exceptions are printed and swallowed, so a failure while highlighting leaves the
			// rest of the frame drawable.
			e.printStackTrace();
		}
	}
}
