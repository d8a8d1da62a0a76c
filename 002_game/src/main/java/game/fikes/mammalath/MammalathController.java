package game.fikes.mammalath;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

import game.GameController;

import java.util.ArrayList;
import java.util.List;

public class MammalathController extends GameController {

	public MammalathController(Game game, int width, int height) {
		super(game, width, height);
	}

	@Override
	public String[] clickActions(Drawer drawer, Domain dom,
			int downX, int downY, int upX, int upY, int lastUpX, int lastUpY, boolean isFlip) {

		int[] cellUp = this.closestCell(dom, upX, upY, false);
		// User must release pointer on a cell
		if (cellUp == null || cellUp.length != 1 || cellUp.length == 1 && cellUp[0] == -1)
			return null;
		
		int[] cellDown = this.closestCell(dom, downX, downY, true);
		// User must press pointer on a single cell
		if (cellDown == null || cellDown.length != 1 || cellDown.length == 1 && cellDown[0] == -1) {
			return null;
		}
		
		List<? extends ActionInstance> allMoves;
		try {
			allMoves = dom.generateActions();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		List<ActionInstance> actions = new ArrayList<ActionInstance>();
	
		// First look for exact matches down and up
		for (ActionInstance ai : allMoves) {
			// Ignore actions without cells
			if (ai.fromCell(dom) == -1 && ai.toCell(dom) == -1)
				continue;
	
			// Each end of the action may match either the press or the release, so a drag works in
			// either direction.
			if (!exactMatches(ai.fromCell(dom), cellDown[0], cellUp[0]))
				continue;

			if (!exactMatches(ai.toCell(dom), cellUp[0], cellDown[0]))
				continue;

			// If we have reached this point, we have an exact match
			actions.add(ai);
		}
	
		// No exact matches found, fall back to loose matching
		if (actions.isEmpty()) {
			for (ActionInstance ai : allMoves) {
				// Ignore actions without cells
				if (ai.fromCell(dom) == -1 && ai.toCell(dom) == -1)
					continue;

				if (!matches(ai.fromCell(dom), cellDown[0], cellUp[0]))
					continue;

				if (!matches(ai.toCell(dom), cellUp[0], cellDown[0]))
					continue;

				// If we have reached this point, we have a match
				actions.add(ai);
			}
		}


		String[] prompts = new String[actions.size()];
		for (int i = 0; i < actions.size(); i++)
			prompts[i] = actions.get(i).notation(dom);

		return prompts;
	}

	private static boolean exactMatches(int actionCell, int cell1, int cell2) {
		if (actionCell == cell1 || actionCell == cell2)
			return true;
		return false;
	}

	private static boolean matches(int actionCell, int cell1, int cell2) {
		if (actionCell == -1 || actionCell == cell1 || actionCell == cell2)
			return true;
		return false;
	}

}
