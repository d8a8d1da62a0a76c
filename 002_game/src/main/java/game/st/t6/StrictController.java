/*
 * Turns a press and release over the board into the notations of the legal actions they match: the
 * release cell must be the action's target and the press cell its source, with the imported Add
 * class also accepted when press and release land on one cell.
 */
package game.st.t6;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

import game.GameController;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls that only accept actions exactly matching the clicked cells.
 * </p>
 */
public final class StrictController extends GameController {
  public StrictController(final Game app, final int w, final int h) {
    super(app, w, h);
  }

  @Override
  public String[] clickActions(final Drawer drawer, final Domain dom, final int downX, final int downY, final int upX, final int upY,
      final int lastUpX, final int lastUpY, final boolean isFlip) {
    final int[] cellUp = closestCell(dom, upX, upY, false);
    // With no single resolvable release cell the method returns null rather than an empty array.
    if (cellUp != null && cellUp.length == 1 && cellUp[0] != -1) {
      final int to = cellUp[0];
      int from = -1;
      final int[] cellDown = closestCell(dom, downX, downY, true);
      if (cellDown != null && cellDown.length == 1) {
        from = cellDown[0];
      }
      final List<? extends ActionInstance> allMoves = dom.generateActions();
      // Choose the matching action
      final List<ActionInstance> actions = new ArrayList<>();
      for (final ActionInstance ai : allMoves) {
        if (to == ai.toCell(dom)) {
          // Example: press and release both on cell 7 give from = to = 7, so an Add onto 7 passes,
          // while a move from 3 to 7 needs a press on 3.
          if (from == ai.fromCell(dom) || (ai instanceof Add && from == to)) {
            actions.add(ai);
          }
        }
      }
      final String[] prompts = new String[actions.size()];
      for (int i = 0; i < actions.size(); ++i) {
        prompts[i] = actions.get(i).notation(dom);
      }
      return prompts;
    }
    return null;
  }
}
