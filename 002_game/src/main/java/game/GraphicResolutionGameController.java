/*
 * Turns a press and release on the board into notation strings for the moves the user meant. Legal
 * moves are narrowed first by the release cell. They are then narrowed by the press cell for a
 * drag, or by the previous release cell for two separate clicks, and a dialog settles whatever
 * stays ambiguous.
 */
package game;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

import java.util.List;

public class GraphicResolutionGameController extends GameController {

	public GraphicResolutionGameController(Game game, int width, int height) {
		super(game, width, height);
	}

	@Override
	public String[] clickActions(Drawer drawer, Domain dom, int downX, int downY, int upX, int upY, int lastUpX, int lastUpY, boolean isFlip) {

		int[] cellUp = closestCell(dom, upX, upY, false);
		if (cellUp == null || (cellUp.length == 1 && cellUp[0] == -1)) return null;

		int[] cellDown = closestCell(dom, downX, downY, true);
		int[] cellLastUp = closestCell(dom, lastUpX, lastUpY, false);

		List<? extends ActionInstance> allMoves;
		try {
			allMoves = dom.generateActions();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		List<ActionInstance> actions = filterActions(dom, allMoves, null, cellUp);

		if (actions.size() > 1) {
			List<ActionInstance> dragActions = filterActions(dom, actions, cellDown, null);
			List<ActionInstance> clickClickActions = filterActions(dom, actions, cellLastUp, null);
			// A unique match wins, drag first; otherwise a non-empty drag set beats click-click,
			// and if both are empty the release-only list stays.
			if (dragActions.size() == 1) {
				actions = dragActions;
			} else if (clickClickActions.size() == 1) {
				actions = clickClickActions;
			} else if (dragActions.size() > 1) {
				actions = dragActions;
			} else if (clickClickActions.size() > 1) {
				actions = clickClickActions;
			}
		}

		if (actions.size() > 1) {
			SelectActionGraphicallyDlg dlg = new SelectActionGraphicallyDlg(drawer, dom, actions, upX, upY, false);
			dlg.setVisible(true);
			// The choice is read as soon as setVisible returns, so the dialog must block until
			// closed; null here means the user cancelled.
			String actionSelected = dlg.actionSelected;
			if (actionSelected != null) {
				return new String[] {actionSelected};
			} else {
				return null;
			}
		} else {
			// compare null returned by above as indicating cancel
			String prompts[] = new String[actions.size()];
			// At most one action remains here, so an empty array means no move matched.
			for (int i=0 ; i<actions.size() ; i++) {
				prompts[i] = actions.get(i).notation(dom);
			}
			return prompts;
		}

	}
}
