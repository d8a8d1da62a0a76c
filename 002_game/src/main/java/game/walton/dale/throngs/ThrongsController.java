/*
 * Turns a mouse press and release into the notations of the legal actions they could mean. Each
 * point is mapped to one cell, and the domain's generated actions are filtered by those cells. The
 * matching notations are returned sorted.
 */
package game.walton.dale.throngs;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

import game.GameController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ThrongsController extends GameController {
	
	public ThrongsController(Game ctx,int width,int height) {
		super(ctx,width,height);
	}

	@Override
	public String[] clickActions(Drawer drawer,Domain dom,int downX,int downY,int upX,int upY,int lastUpx,int lastUpy,boolean shiftLike) {
		int[] cellUp = this.closestCell(dom, upX, upY, false);

		// A null result, several candidate cells or -1 gives null, so the code below can use index
		// 0 safely.
		if (cellUp==null || cellUp.length>1 || (cellUp.length==1 && cellUp[0]==-1))
			return null;
		
		int[] cellDown = this.closestCell(dom, downX, downY, true);
		if (cellDown==null || cellDown.length>1 || (cellDown.length==1 && cellDown[0]==-1))
			return null;
		
		List<? extends ActionInstance> allMoves;
		try {
			allMoves = dom.generateActions(); // BEWARE This must be sub-domain of game domain we're interested in - here we assume it is
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		List<ActionInstance> actions = new ArrayList<ActionInstance>(); 
		for (ActionInstance ai : allMoves) {
			// Source and target must both match. A click that presses and releases on the same
			// cell matches only actions from and to that cell.
			if (ai.fromCell(dom)==cellDown[0] && ai.toCell(dom)==cellUp[0])
				actions.add(ai);
		}
		
		// otherwise fall back to actions without a source cell that target the up cell
		if (actions.isEmpty())
			for (ActionInstance ai : allMoves) {
				if (ai.fromCell(dom)==-1 && ai.toCell(dom)==cellUp[0])
					actions.add(ai);
			}
		
		String[] prompts = new String[actions.size()];
		for (int i=0; i< actions.size(); ++i)
			prompts[i] = actions.get(i).notation(dom);
		
		// Sorting makes the prompt order independent of generation order. An empty array means no
		// action matched.
		Arrays.sort(prompts);
		return prompts;
	}	
	
}
