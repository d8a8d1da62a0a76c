/*
 * Maps a press-and-release gesture on the board to the notation strings of matching legal actions
 * from dom.generateActions(). The gesture is handled only when the release resolves to exactly one
 * valid cell, which fixes the target; the press cell, if single, fixes the source. An empty array
 * means nothing matched, and null means the release did not land on one cell.
 */
package game.amundsen.seesaw;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

import game.GameController;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller that offers the legal actions matching the pressed and
 * released cells; a click on a single cell matches a placement there.
 */
public final class StrictController extends GameController
{
    public StrictController(Game game, int width, int height)
    {
        super(game, width, height);
    }

    @Override
    public String[] clickActions(Drawer drawer, Domain dom, int downX, int downY, int upX, int upY, int lastUpX, int lastUpY, boolean isFlip)
    {
        int[] cellUp = closestCell(dom, upX, upY, false);

        if ((cellUp != null) && (cellUp.length == 1) && (cellUp[0] != -1))
        {
            int to = cellUp[0];

            // If the press is not on a single cell, from stays -1 and only actions whose fromCell
            // is -1 match by source.
            int from = -1;
            int cellDown[] = closestCell(dom, downX, downY, true);
            if ((cellDown != null) && (cellDown.length == 1))
                from = cellDown[0];

            List<? extends ActionInstance> allMoves = dom.generateActions();
            List<ActionInstance> actions = new ArrayList<ActionInstance>();

            for (ActionInstance ai : allMoves)
            {
                if ((to == ai.toCell(dom)) && ((from == ai.fromCell(dom)) || (ai instanceof Add && from == to)))
                {
                    actions.add(ai);
                }
            }

            String[] prompts = new String[actions.size()];

            for (int i = 0; i < actions.size(); i++)
                prompts[i] = actions.get(i).notation(dom);

            return prompts;
        }

        return null;
    }
}
