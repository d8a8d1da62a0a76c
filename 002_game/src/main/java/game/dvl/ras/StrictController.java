/*
 * Turns a mouse drag into candidate move notations. It maps the release and press points to their
 * nearest cells, then keeps the generated actions that run exactly from the pressed cell to the
 * released cell. If none match, it falls back to every action that starts at the pressed cell or
 * ends at the released one. It returns null when either point gives no single cell or action
 * generation throws.
 */
package game.dvl.ras;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

import game.GameController;

import java.util.ArrayList;
import java.util.List;

/** Simple controller that tries to do what the player tells it.
 *
 */
public class StrictController extends GameController {

	public StrictController(final Game game, final int w, final int h) {
		super(game, w, h);
	}

	@Override
	public String[] clickActions(
			final Drawer drawer,
			final Domain dom,
			final int downX,
			final int downY,
			final int upX,
			final int upY,
			final int lastUpX,
			final int lastUpY,
			final boolean isFlip) {
		// The target is resolved first, and both lookups give up when they return no cell or more
		// than one.
		int[] to = closestCell(dom, upX, upY, false);
		if (to ==  null || to.length > 1)
			return null;

		int[] from = closestCell(dom, downX, downY, true);
		if (from == null || from.length > 1)
			return null;

		List<? extends ActionInstance> moves;
		try {
			moves = dom.generateActions();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		List<ActionInstance> actions = new ArrayList<>();
		for(ActionInstance ai : moves) {
			if(ai.fromCell(dom) == from[0] && ai.toCell(dom) == to[0]) {
				actions.add(ai);
			}
		}
		// In the fallback an endpoint of -1 matches nothing, so a drag with only one resolved end
		// lists every action touching that end.
		if(actions.isEmpty()) {
			for(ActionInstance ai : moves) {
				if((ai.fromCell(dom) == from[0] && from[0] != -1) ||
						(ai.toCell(dom) == to[0] && to[0] != -1)) {
					actions.add(ai);
				}
			}
		}

		String[] prompts = new String[actions.size()];
		for(int i = 0; i < actions.size(); i++) {
			prompts[i] = actions.get(i).notation(dom);
		}
				return prompts;
	}

}
