/*
 * Turns mouse positions into edge selections. closestCell picks the pair of cell positions nearest
 * a point. clickActions then lists the notation of each generated action whose from and to cells
 * are that pair, in either order. Only the release coordinates are used.
 */
package game.lafair;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.Drawer;

import game.GameController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MMController extends GameController {

	public MMController(Game game, int width, int height) {
		super(game,width,height);
	}

	@Override
	public int[] closestCell(final Domain dom,final  int x,final int y, final boolean isPress) {
		// Negative coordinates select nothing.
		if (x<0||y<0) return null;

		// Only positions within 2*cellSize (squared, 4*cellSize²) can lower the minimum; if none
		// does, the minimum stays at that range.
		final int rangeSqrd = 4*cellSize*cellSize;
		int minDistSqrd = rangeSqrd; 

		for (int p=0; p<posns.size(); p++) {
			final XYZ pt = posns.get(p);
			if (pt==null) continue;
			final int dx = pt.x-x, dy=pt.y-y;
			final int distSqrd = dx*dx+dy*dy;
			if (distSqrd<minDistSqrd)
				{ minDistSqrd=Math.min(distSqrd, minDistSqrd); }
		}		

		// An edge is selected when exactly two cells are (nearly) closest to the click
		final List<Integer> choices=new ArrayList<Integer>();		
		for (int p=0; p<posns.size(); p++) {
			final XYZ pt = posns.get(p);
			if (pt==null) continue;
			final int dx = pt.x-x, dy=pt.y-y;
			final int distSqrd = dx*dx+dy*dy;
			// The tolerance of 1.5 applies to squared distance, about 1.22 times in linear terms;
			// with a nearest distance of 100, a position at 140 is accepted but one at 160 is not.
			if (distSqrd<=minDistSqrd*1.5) { 
				choices.add(p);
			}
		}		
		System.out.println("~options="+choices.size());
		// Any other count, whether one cell or three or more, gives null.
		if (choices.size()!=2) return null;
		final int[] result= new int[choices.size()];
		for (int i=0; i<choices.size(); i++) result[i]=choices.get(i);
		return result;
	}


	@Override
	public String[] clickActions(final Drawer drawer, final Domain dom, final int downX, final int downY, final int upX, final int upY,final  int lastUpX, final int lastUpY,final boolean isFlip){
		final int[] cellUp = closestCell(dom, upX, upY, false);
		if (cellUp==null || cellUp.length!=2 || cellUp[0]==-1 || cellUp[1]==-1) return null;
		final List<? extends ActionInstance> allMoves;
		// If action generation fails, the stack trace is printed and the click counts as no
		// selection.
		try { allMoves = dom.generateActions(); }
		catch(Exception e) { e.printStackTrace(); return null; }
		// The array is sized for the case where every action matches, then trimmed to count on
		// return.
		final String[] prompts = new String[allMoves.size()];
		int count=0;
		for (final ActionInstance ai : allMoves) {
			if (((ai.fromCell(dom)==cellUp[0] && ai.toCell(dom)==cellUp[1]))
					|| ((ai.fromCell(dom)==cellUp[1] && ai.toCell(dom)==cellUp[0]))) {
				prompts[count++]=ai.notation(dom);
			}
		}
		return Arrays.copyOf(prompts, count);
	}

}
