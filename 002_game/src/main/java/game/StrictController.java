package game;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

import java.util.ArrayList;
import java.util.List;

/**
 * A controller that returns the notation of every action moving from the pressed cell to the released cell.
 * No drop actions are included.
 */
public class StrictController extends GameController
{
	public StrictController(final Game game, final int width, final int height)
	{
		super(game,width,height);
	}
	

	@Override
	public String[] clickActions(final Drawer drawer, final Domain dom, final int downX, final int downY, final int upX, final int upY, 
			final int lastUpX, final int lastUpY, final boolean isFlip)
	{
		final int[] cellUp = closestCell(dom,upX,upY,false);
		// Both press and release must resolve to exactly one real cell.
		if (cellUp == null || cellUp.length > 1 || (cellUp.length == 1 && cellUp[0]==-1)) return null;
		
		final int[] cellDown = closestCell(dom,downX,downY,true);
	
		if (cellDown == null || cellDown.length > 1 || (cellDown.length == 1 && cellDown[0]==-1)) return null;
		
		List<? extends ActionInstance> allMoves = null;
		try
		{
			allMoves = dom.generateActions();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		//First find all actions matching the candidate cells
		final List<ActionInstance> actions = new ArrayList<ActionInstance>();
		// Actions from outside the board have fromCell -1 and never match a real pressed cell.
		for (final ActionInstance ai : allMoves)
			if (ai.fromCell(dom) == cellDown[0] && ai.toCell(dom) == cellUp[0]) //Move from the source
				actions.add(ai);
		
		final String[] prompts = new String[actions.size()];
		for (int i = 0; i < actions.size(); i++)
			prompts[i] = actions.get(i).notation(dom);
		return prompts;
	}
}
