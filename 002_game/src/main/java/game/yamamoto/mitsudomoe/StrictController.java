/*
 * Turns a mouse press and release into the notations of matching legal actions. Each point is
 * mapped to its nearest cell, and the actions are generated from the domain. Three passes are
 * tried in turn: an exact origin-to-destination match, then actions with no origin that land on
 * the release cell, then any action touching either cell. An empty array means nothing matched.
 * Null means a point gave more than one cell or action generation failed.
 */
package game.yamamoto.mitsudomoe;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

import game.GameController;

import java.util.ArrayList;
import java.util.List;

public class StrictController extends GameController {

    public StrictController(Game game, int width, int height) {
        super(game, width, height);
    }

    @Override
    public String[] clickActions(Drawer drawer, Domain dom, int downX, int downY, int upX, int upY, int lastUpX, int lastUpY, boolean isFlip) {
        int[] cellUp = closestCell(dom, upX, upY, false);
        // The release point must resolve to at most one cell before the press point is examined.
        if ((cellUp != null) && (cellUp.length <= 1)) {
	        int[] cellDown = closestCell(dom, downX, downY, true);
	        if ((cellDown != null) && (cellDown.length <= 1)) {
	            List<? extends ActionInstance> allMoves;
	            try {
	                allMoves = dom.generateActions();
	            } catch (Exception e) {
	                e.printStackTrace();
	                // A failed generation yields null, just like an unusable click.
	                return null;
	            }
	            List<ActionInstance> actions = new ArrayList<ActionInstance>();
	            for (ActionInstance ai : allMoves) {
	                if ((ai.fromCell(dom) == cellDown[0]) && (ai.toCell(dom) == cellUp[0])) {
	                    actions.add(ai);
	                }
	            }
	            if (actions.isEmpty()) {
	                for (ActionInstance ai : allMoves) {
	                    // An origin of -1 marks an action with no starting cell, such as a
	                    // placement, so releasing on a cell can still select it.
	                    if ((ai.fromCell(dom) == -1) && (ai.toCell(dom) == cellUp[0])) {
	                        actions.add(ai);
	                    }
	                }
	            }
	            if (actions.isEmpty()) {
                    for (ActionInstance ai : allMoves) {
                        // Each -1 check stops a cell-less point from matching every action that
                        // also lacks that cell.
                        if (((ai.fromCell(dom) == cellDown[0]) && (cellDown[0] != -1)) || 
                            ((ai.toCell(dom) == cellUp[0]) && (cellUp[0] != -1))) {
                            actions.add(ai);
                        }
                    }
	            }
	            // Notations follow the order of the generated actions.
	            String[] prompts = new String[actions.size()];
	            for (int i = 0; i < actions.size(); i++) {
	                prompts[i] = actions.get(i).notation(dom);
	            }
	            return prompts;
	        }
        }
        return null;
    }
}
