package game.variable;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.domain.Domain;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.Drawer;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps screen pixels to board cells for a VariableBoardGame, using the same centred square layout
 * as VariableUtils.location.
 */
public final class VariableBoardController implements Controller
{
	private final int width, height;
	private int cellSize;
	private int offX;
	private int offY;

	public VariableBoardController(VariableBoardGame game, int width, int height)
	{
		this.width = width;
		this.height = height;
		this.cellSize=width;
		reset(game);
	}
	
	private void reset(VariableBoardGame game)
	{
		int rows = game.rows();
		int cols = game.cols();
		
		// Cells are square and of even size so each centre falls on a whole pixel. For example,
		// 400x300 with 3 rows and 4 cols gives min(100, 100) = 100. This divides by zero if the
		// board has no rows or cols.
		cellSize = Math.min((height/rows)/2*2, (width/cols)/2*2);
		// Centres the grid. With the example above, offX = (400-400)/2 = 0 and offY = (300-300)/2
		// = 0.
		offX = (width-(cellSize*cols))/2;
		offY = (height-(cellSize*rows))/2;
	}
	
	@Override
	public int[] closestCell(Domain dom, int x, int y, boolean isPress)
	{
		VariableBoardGame game=(VariableBoardGame)dom;
		// The board can grow between calls, so the layout is worked out again before any distance
		// is measured.
		reset(game);
		
		// Distance squared
		int bestChoice = -1;
		// Only a press within one cell size of a centre counts. Farther away, bestChoice stays -1
		// and no cell matches.
		int rangeSqrd = cellSize*cellSize;
		int minDistSqrd = rangeSqrd;
		for(int p=0; p<game.size(); p++)
		{
			XYZ pt = VariableUtils.location(game,  cellSize, offX, offY, p);
			if (pt == null)	continue;
			
			int dx = pt.x-x;
			int dy = pt.y-y;
			int distSqrd=dx*dx+dy*dy;
			//Just a rough match
			if (distSqrd<minDistSqrd) 
			{
				minDistSqrd=distSqrd;
				bestChoice = p;
			}
		}

		// Now we have a best guess, build a list of potential matches
		// The z value is used to pass forward some indication of height.
		int choiceRangeSqrd = 25;
		List<Integer> choices = new ArrayList<Integer>();
		int maxLevel = 0;

		for(int p=0; p<game.size(); p++)
		{
			XYZ pt = VariableUtils.location(game,  cellSize, offX, offY,  p);
			if (pt == null)	continue;
			
			int dx = pt.x-x;
			int dy = pt.y-y;
			int distSqrd=dx*dx+dy*dy;
			// Every cell within 25 squared pixels of the best distance is kept. This lets stacked
			// or nearby cells be returned together.
			if (distSqrd<=minDistSqrd+choiceRangeSqrd)
			{
				choices.add(p);
				if (pt.z > 0) maxLevel = pt.z;
			}
		}

		// This is reached when no centre is within range, for example on a press outside the grid.
		if (choices.size()==0)	return null; // Should not happen?
		if (choices.size()==1) return new int[]{bestChoice};
		// Ties only matter when a cell reports a height, so a flat board always gives a single
		// cell.
		if (maxLevel==0) return new int[]{bestChoice};
		
		// Flatten to int[], as per method signature.
		int[] result = new int[choices.size()];
		for(int i=0; i<choices.size(); i++)
		{
			result[i]=choices.get(i);
		}

		return result;
	}

	@Override
	public String[] clickActions(Drawer drawer, Domain dom, int downX, int downY, int upX, int upY,
							 int lastUpX, int lastUpY, boolean isFlip)
	{
		// Recompute the layout, the board may have changed size.
		VariableBoardGame game=(VariableBoardGame)dom;
		reset(game);
		
		// What cell are we ending up in?
		int[] cellUp = closestCell(dom, upX, upY, false);

		// Release may end up off the grid, fall back to the last release.
		if (cellUp==null) cellUp = closestCell(dom, lastUpX, lastUpY, false);
		if (cellUp==null) return null;

		int[] cellDown = closestCell(dom, downX, downY, true);
		// A press that matches no cell or several cells gives no actions.
		if (cellDown==null || cellDown.length>1)
		{
			// We are not starting on a cell.
			return null;
		}

		int[] cellLastUp = closestCell(dom, lastUpX, lastUpY, false);

		// Enumerate the players actions, and see if any of them match our clicks.
		List<? extends ActionInstance> allMoves = dom.generateActions();
		List<ActionInstance> actions = new ArrayList<>();
		for (ActionInstance ai : allMoves)
		{
			// An action matches on from and to cells first. Actions with fromCell -1 must be
			// pressed and released on the same target.
			if (ai.fromCell(dom)==cellDown[0] && ai.toCell(dom)==cellUp[0])
			{
				actions.add(ai);
			} else
			if (ai.fromCell(dom) == -1 && ai.toCell(dom)==cellUp[0]
				&& ai.toCell(dom) == cellDown[0])
			{
				// Action without a from cell, pressed and released on its target.
				actions.add(ai);
			} else
			if (cellLastUp != null && cellLastUp.length>0 && ai.fromCell(dom)==cellLastUp[0] && ai.toCell(dom)==cellUp[0])
			{
				// Sometimes the down click is on the incorrect piece, so we
				// assume "last selection"
				actions.add(ai);
			}
		}

		// If nothing matched exactly, this falls back to any action that ends at the release cell
		// or starts at the press or last-release cell.
		if (actions.size()==0)
		{
			for (ActionInstance ai : allMoves)
			{
				if (ai.toCell(dom) != -1 && ai.toCell(dom) == cellUp[0])
				{
					actions.add(ai);
				} else
				if (ai.fromCell(dom) != -1 && (ai.fromCell(dom) == cellDown[0] || (cellLastUp != null && cellLastUp.length>0
												&& ai.fromCell(dom) == cellLastUp[0])))
				{
					actions.add(ai);
				}
			}
		}

		// Returns an empty array, not null, when no action matches.
		String[] prompts = new String[actions.size()];
		for(int i=0; i<actions.size(); i++) prompts[i]=actions.get(i).notation(dom);
		return prompts;
	}
}
