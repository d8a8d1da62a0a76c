package game.st.t6;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

import game.GameController;

import java.util.List;

public class T6Controller extends GameController {
  public T6Controller(Game app, int w, int h) {
    super(app, w, h);
  }

  @Override
  public String[] clickActions(Drawer drawer, Domain dom, int downX, int downY,
      int upX, int upY, int lastUpX, int lastUpY, boolean isFlip) {
    int[] cellUp = closestCell(dom, upX, upY, false);

    // Treats a null result, or the single-value -1 that means no cell, as a click outside the
    // board.
    if (cellUp != null && !(cellUp.length == 1 && cellUp[0] == -1)) {
      int[] cellDown = closestCell(dom, downX, downY, true);
      int[] cellLastUp = closestCell(dom, lastUpX, lastUpY, false);

      // Choose the matching action(s).
      List<? extends ActionInstance> actions;
      // Failing to generate actions is logged and offers no choices rather than breaking input.
      try {
        actions = dom.generateActions();
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }

      // Pressing and releasing on the same cell may be an add; handle it
      // directly.
      if (cellDown[0] == cellUp[0]) {
        for (ActionInstance ai : actions) {
          // An action with no origin is taken as an add on the released cell.
          if (ai.fromCell(dom) == -1 && ai.toCell(dom) == cellUp[0]) {
            return new String[] { ai.notation(dom) };
          }
        }
      }

      // Try moves from the down cell to the up cell, then the reverse, then
      // any move ending at the up cell.
      List<ActionInstance> filteredActions = filterActions(dom, actions, cellDown, cellUp);
      if (filteredActions.size() == 1) {
        return toStringArray(dom, filteredActions);
      }
      // The reverse direction lets the player press on the target and release on the piece.
      filteredActions = filterActions(dom, actions, cellUp, cellDown);
      if (filteredActions.size() == 1) {
        return toStringArray(dom, filteredActions);
      }
      filteredActions = filterActions(dom, actions, null, cellUp);
      // With several candidates, a single match by drag origin wins first, then one by previous
      // click, then a multi match by drag, then by click; otherwise every candidate is offered.
      if (filteredActions.size() > 1) {
        // Narrow down by drag origin, or by the previous click.
        List<ActionInstance> dragActions = filterActions(dom, filteredActions, cellDown,
            null);
        List<ActionInstance> clickClickActions = filterActions(dom, filteredActions, cellLastUp,
            null);

        if (dragActions.size() == 1) {
          filteredActions = dragActions;
        } else if (clickClickActions.size() == 1) {
          filteredActions = clickClickActions;
        } else if (dragActions.size() > 1) {
          filteredActions = dragActions;
        } else if (clickClickActions.size() > 1) {
          filteredActions = clickClickActions;
        }
      }

      String[] prompts = new String[filteredActions.size()];

      for (int i = 0; i < filteredActions.size(); ++i) {
        prompts[i] = filteredActions.get(i).notation(dom);

      }
      return prompts;
    }
    return null;
  }

  /**
   * Convert a list of actions to a string array
   * 
   * @param dom The domain
   * @param actions The actions
   * @return The string array
   */
  private static String[] toStringArray(Domain dom,
      List<ActionInstance> actions) {
    String[] prompts = new String[actions.size()];

    for (int i = 0; i < actions.size(); ++i) {
      prompts[i] = actions.get(i).notation(dom);
    }
    return prompts;
  }
}
