/*
 * Turns mouse clicks into move notations by narrowing the domain's generated actions. It first
 * keeps actions touching the release cell, then narrows by the press cell (a drag) or the previous
 * release cell (two clicks), and finally, for stacked hypergrid actions, by the clicked stack
 * level. It returns one notation when a single action remains, an empty array when none match, and
 * every candidate notation otherwise.
 */
package game.hypergrid;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.Drawer;

import game.GameController;

import java.util.List;

public class FeatureController extends GameController {
	
	public FeatureController(Game f, int drawWidth, int drawHeight) {
		super(f, drawWidth, drawHeight);
	}

	/**
	 * Filtering happens here.
	 */
	@Override
	public String[] clickActions(Drawer drawer,Domain dom, int lastDownX, int lastDownY, int lastUpX, int lastUpY, int lastLastUpX, int lastLastUpY, boolean isFlip) {
		
		int[] cellUp = closestCell(dom, lastUpX, lastUpY, false);
		// A null result or a lone -1 means the release point is not over a cell, so no action is
		// proposed.
		if ((cellUp==null) || ((cellUp.length==1) && (cellUp[0]==-1))) return null;
		int[] cellDown = closestCell(dom, lastDownX, lastDownY, true);
		int[] cellLastUp = closestCell(dom, lastLastUpX, lastLastUpY, false);
		
		@SuppressWarnings("unchecked")
		List<ActionInstance> allMoves = (List<ActionInstance>)dom.generateActions();
		List<ActionInstance> actions = filterActions(dom, allMoves, null, cellUp);
		if (actions.size()>1) {
			List<ActionInstance> dragActions = filterActions(dom, actions, cellDown, null);
			List<ActionInstance> clickClickActions = filterActions(dom, actions, cellLastUp, null); 
			
			// A unique drag match wins over a unique click-click match. If neither is unique, a
			// non-empty drag set is preferred, then a non-empty click-click set; if both are
			// empty, the release-cell set is kept.
			if (dragActions.size()==1) actions = dragActions;
			else if (clickClickActions.size()==1) actions = clickClickActions;
			else {
				if (dragActions.size()>1) {
					actions = dragActions;
				} else if (clickClickActions.size()>1) {
					actions = clickClickActions;
				}
			}
		}
		if (actions.size()==1) return new String[] {actions.get(0).notation(dom)};
		if (actions.size()==0) return new String[0];
		
		// Click for particular level
		Hypergrid grid = (Hypergrid)dom;
		XYZ pt = posns.get(cellUp[0]);
		int w = cellSize-4;
		for (ActionInstance ai : actions) {
			if (ai instanceof HypergridAction) {
				HypergridAction act = (HypergridAction)ai;
				if (act.level()>=0) {
					int cell = act.trueFrom();
					final int ht = grid.boardHeight(cell);
					// hh is the cap height and h the height per level, with divisors of at least
					// 10 and 9. For example, w=46 and ht=3 give hh=4 and h=42/9=4.
					int hh = w / Math.max(ht+1,10); 
					int h = (w-hh) / Math.max(ht,9);
					int dy = lastUpY-pt.y+cellSize/2;
					// dy is the click offset relative to pt.y plus half a cell. Counting up from
					// the bottom gives the level: with dy=38, 3-1-(46-38)/4 = 0.
					int lvl = ht-1 - (w-dy)/h;
					System.out.println("Testing click at abs:"+lastUpY+", rel="+dy+", calLevel="+lvl+" stackHt="+ht+", cellSize="+w	+", caps="+hh+", size="+h);
					if (act.level() == lvl) {
						return new String[] {ai.notation(dom)};
					}
				}
			}
		}
		// No level matched, so every remaining candidate is offered for the user to choose from.
		String[] prompts = new String[actions.size()];
		for (int i=0;i<actions.size();i++) prompts[i] = actions.get(i).notation(dom);
		return prompts;
	}

}
