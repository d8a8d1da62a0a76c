package game.Jotunheim;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

import game.GameController;
import game.Jotunheim.actions.Build;
import game.Jotunheim.actions.BuildDome;
import game.Jotunheim.actions.RemoveTile;

import java.util.ArrayList;
import java.util.List;

public class FeatureController extends GameController
{

	public FeatureController(Game game, int width, int height)
	{
		super(game, width, height);
	}

	@Override
	public String[] clickActions(Drawer drawer, Domain dom, int downX, int downY, int upX, int upY, int lastUpX,
			int lastUpY, boolean isFlip)
	{
		// The cells clicked should correspond to the "up" position.
		final int[] cellUp = closestCell(dom, upX, upY, false);
		if (cellUp == null) return null;
		// Only a click resolving to exactly one real cell is handled; several candidates or -1
		// yield no action.
		if (cellUp.length > 1 || cellUp.length == 1 && cellUp[0] == -1) return null;

		final int[] cellDown = closestCell(dom, downX, downY, true);
		if (cellDown == null) return null;
		if (cellDown.length > 1 || cellDown.length == 1 && cellDown[0] == -1) return null;

		final List<? extends ActionInstance> allMoves;
		try
		{
			allMoves = dom.generateActions();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return null;
		}

		List<ActionInstance> actions = new ArrayList<>();
		List<ActionInstance> clickActions = new ArrayList<>();
		for (final ActionInstance ai : allMoves)
		{
			// A click on a single cell matches actions starting or ending there; a drag matches
			// only actions from the down cell to the up cell.
			if (cellDown[0] == cellUp[0])
			{
				if (ai.fromCell(dom) == cellDown[0] || ai.toCell(dom) == cellUp[0])
				{
					// Actions with no source, no target, or the same source and target are single
					// cell actions and take precedence over moves.
					if (ai.fromCell(dom) == -1 || ai.toCell(dom) == -1 || ai.fromCell(dom) == ai.toCell(dom))
					{
						clickActions.add(ai);
					}
					else
					{
						actions.add(ai);
					}
				}
			}
			else if (ai.fromCell(dom) == cellDown[0] && ai.toCell(dom) == cellUp[0])
			{
				actions.add(ai);
			}
		}

		if (clickActions.size() != 0)
		{
			actions = clickActions;
		}

		if (actions.size() == 1)
		{
			return new String[] { actions.get(0).notation(dom) };
		}
		else if (actions.size() == 0)
		{
			// An empty array means the click matched nothing, unlike null, which means the click
			// was not on one cell.
			return new String[] {};
		}

		// More than one action. Check for special cases. e.g. clicking below a level to remove levels

		// Divide the cell into 5 horizontal bands. Lower is bigger. The clicked band is
		// the (potential) new height of the tower.
		final int dy = 4 - (((upY - this.posns.get(cellUp[0]).y) + (this.cellSize / 2)) / (this.cellSize / 5));
		final int cellHeight = JotunheimGame.height(((JotunheimGame) dom).board[cellUp[0]]);
		boolean normalBuilds = true;
		final List<String> builds = new ArrayList<>();
		// Actions 1001 and 1002 are collected as builds; action 1016 is picked directly
		// when the clicked band is below the current tower height.
		for (final ActionInstance ai : actions)
		{
			switch (ai.idx())
			{
			case Build.IDX:
			case BuildDome.IDX:
				builds.add(ai.notation(dom));
				break;

			case RemoveTile.IDX:
				// Chosen at once only when the clicked band lies below the tower's current height,
				// so a click there reduces the tower.
				if (dy < cellHeight) return new String[] { ai.notation(dom) };
				break;

			default:
				normalBuilds = false;
				break;
			}
		}

		// Every ambiguous action was a build, so all of them are returned together; any other kind
		// defers to the generic handler.
		if (normalBuilds && builds.size() > 0) return builds.toArray(new String[0]);

		return super.clickActions(drawer, dom, downX, downY, upX, upY, lastUpX, lastUpY, isFlip);
	}
}
