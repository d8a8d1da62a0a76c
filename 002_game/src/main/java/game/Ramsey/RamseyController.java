package game.Ramsey;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

import game.GameController;

import java.util.List;

public class RamseyController extends GameController
{

	public RamseyController(Game game, int width, int height)
	{
		super(game, width, height);
	}

	// A Ramsey move is described a line.  We need to narrow down the range of possible moves from 
	// two down and up positions.
 	@Override
	public String [] clickActions(Drawer drawer, Domain dom, int downX, int downY, int upX, int upY, int lastUpX, int lastUpY, boolean isFlip)
	{
		// The up position is required; no nearby cell means the click selects nothing.
		int [] cellUp = closestCell(dom,  upX, upY, false);
		if (cellUp == null || (cellUp.length == 1 && cellUp[0] == -1))
			return null;
		int [] cellDown = closestCell(dom, downX, downY, true);
		int [] cellLastUp = closestCell(dom, lastUpX, lastUpY, false);

	    List<? extends ActionInstance> allMoves;
	    try
	    {
	        allMoves = dom.generateActions();
	    }
	    catch (Exception e) {e.printStackTrace(); return null;}

		// see if we can match a single destination
		List<ActionInstance> deadHit1 = filterActions(dom, allMoves, cellDown, cellUp);
		if (deadHit1.size() == 1)
			return toStringArray(dom, deadHit1);
	
		// maybe the user started in the destination
		List<ActionInstance> deadHit2 = filterActions(dom, allMoves, cellUp, cellDown);
		if (deadHit2.size() == 1)
			return toStringArray(dom, deadHit2);

		// see if we can narrow it down to a single source/destination pair by assuming a click-click or
		// click-drag move, preferring click-drag.
		List<ActionInstance> actions = filterActions(dom, allMoves, null, cellUp);
		if (actions.size() > 1)
		{
			List<ActionInstance> dragActions = filterActions(dom, actions, cellDown, null);
			List<ActionInstance> clickClickActions = filterActions(dom, actions, cellLastUp, null);
			if (dragActions.size() == 1)	// click-drag move
				actions = dragActions;
			else if (clickClickActions.size() == 1)	// click-click move
				actions = clickClickActions;
			else if (dragActions.size() > 1)	// prefer click-drag if ambiguous
				actions = dragActions;
			else if (clickClickActions.size() > 1)
				actions = clickClickActions;
		}

		String [] prompts = new String[actions.size()];
		for (int i = 0 ; i < actions.size() ; ++i)
			prompts[i] = actions.get(i).notation(dom);
		// May return several prompts, or an empty array when nothing matches, so the caller
		// chooses or ignores.
		return toStringArray(dom, actions);
	}
	
	private static String [] toStringArray(Domain dom, List<ActionInstance> actions)
	{
		String [] prompts = new String[actions.size()];
		for (int i = 0 ; i < actions.size() ; ++i)
			prompts[i] = actions.get(i).notation(dom);
		return prompts;		
	}
}
