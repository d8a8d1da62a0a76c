/*
 * Applies one action to the shared game held in Context, then updates the UI. For an AI move with
 * a search tree, it may first swap the move for a pass or a resignation. It then plays forced or
 * random turns automatically as Context flags allow, and refreshes the display using a pre-move
 * copy of the state. Finally it either records a finished game in the opening table or starts the
 * next AI move on a worker thread, and it clears the stop flag on every path.
 */
package aiai.gui.utility;

import aiai.Context;
import aiai.DisplayController;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.Result;
import aiai.core.domain.TurnType;
import aiai.core.utility.FastMaths;
import aiai.gui.StatusBar;
import aiai.gui.actor.ActorInterface;
import aiai.gui.actor.ActorManager;

import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;

import search.book.openings.OpeningTable;
import search.node.Node;

/**
 * Notification - perform game-specific actions and update UI
 */
public final class DomainNotifier
{
    /**
     * Gates only the diagnostic prints in overrideAndApplyAction; the pass, resign and
     * search-error messages print regardless.
     */
    private static boolean debug = false;

    /**
     * Only static members, so instances are never needed.
     */
    private DomainNotifier()
    {
    }

    /**
     * A null ai marks a move chosen through the UI rather than by search, so no pass or resign
     * substitution is attempted.
     */
    public static void applyAction(String recommendedAction, ActorInterface ai)
    {
        DomainWrapper dw = Context.getDomainWrapper();

        // Take a copy for context replay once complete
        Domain searchContext = dw.domain().deepCopy();

        // Applies at most one action here, or ends the game by resignation; after an invalid
        // notation that cannot be replaced by a pass, nothing is applied.
        overrideAndApplyAction(dw, ai, recommendedAction);

        // Allow escaping from long-term games that have been permitted to 'run'
        boolean stopEngaged = Context.get("stopEngaged", false);
        // stopEngaged was read once above, so a stop requested while the loop below runs does not
        // end it.
        Domain dom = dw.domain();

        boolean doRandom = Context.get("autoMoveWhenRandom", false);
        boolean doForced = Context.get("autoMoveWhenForced", false);
        boolean doForcedPass = Context.get("autoMoveWhenForcedPass", false);

        // Keeps playing while the game is live and either a single legal action exists (any action
        // if doForced, only a pass if doForcedPass) or it is a random turn with doRandom set; e.g.
        // one legal "Pass" with just doForcedPass on is played automatically.
        while (!stopEngaged && !dom.isTerminal() &&
                (
                        ((dom.numActions() == 1) &&
                                (doForced || (doForcedPass && dom.generateActions().get(0).isPass())))
                                || (doRandom && dom.getTurnType() == TurnType.RANDOM)))
        {
            if (doRandom && dom.getTurnType() == TurnType.RANDOM)
            {
                // Random turns pick an index weighted by the domain's own randomActionWeights.
                dw.applyAction(FastMaths.selectRandom(ThreadLocalRandom.current(), dom.randomActionWeights()));
            }
            else
            {
                // With exactly one legal action, index 0 is that action.
                dw.applyAction(0);
            }
        }

        DisplayController.refreshView(searchContext, ai == null ? null : ai.getSearch(), null);

        DisplayController.enableDisableControls();
        boolean doAutoAi = Context.get("autoMoveForAI", false);

        // Null whenever there is no AI search tree, which checkForcedResult must accept.
        Node n = (ai == null || ai.getSearch() == null) ? null : ai.getSearch().rootNode();

        // Check for a forced result when an AI has moved against human players
        if (ai != null && dw.canOfferToResign() && ActorManager.hasHumanPlayers())
        {
            // Only after an AI move, in a game that allows offering resignation, with at least one
            // human at the table.
            Terminator.checkForcedResult(dw, dom, n);
        }

        if (dw.isTerminal())
        {
            DisplayController.markGameEnd();

            // Save out the full game cycle, all moves by turn
            OpeningTable openings = Context.getOpenings();
            if (openings != null)
            {
                int[] actionHistory = dw.actionHistory();
                // The whole action history is stored from the initial state, with its length
                // passed as the move count.
                openings.addPossiblyIncompleteGame(dw.initialState(), actionHistory, dw.playerScores(), actionHistory.length);
                try
                {
                    openings.exportEntries(dw.getOpeningsFile().toString());
                }
                catch (IOException e)
                {
                    // An export failure is only printed; the game stays marked as ended.
                    e.printStackTrace();
                }
            }
        }
        else if (!stopEngaged && doAutoAi)
        {
            // The next AI move is launched only for a live game that the user did not stop.
            Workers.moveInWorkerThread();
        }

        // Reset on every path so a stop request affects only the cycle in which it was made.
        Context.put("stopEngaged", Boolean.FALSE);
    }

    /**
     * If appropriate, change the recommended action, or record a result
     *
     * @param dw
     * @param recommendedAction
     */
    private static void overrideAndApplyAction(DomainWrapper dw, ActorInterface ai, String recommendedAction)
    {
        // Humans, UI moves and searches without a root tree get the recommendation applied
        // unchanged.
        if (ai == null || ai.isHuman() || ai.getSearch().rootNode() == null)
        {
            dw.applyAction(recommendedAction);
            return;
        }

        Node n = ai.getSearch().rootNode();
        // Captured before any action is applied, so both strings describe the position the search
        // started from.
        String rootNodeDescription = n.conciseDescription(dw.domain().getOwner());
        String rootValueDescription = n.valueDescription();

        boolean isDefeat = Context.get("passWhenHopeless", false) ||
                Context.get("resignWhenHopeless", false);
        if (isDefeat)
        {
            isDefeat = false;
            // With the default of -1.0, the chosen child's mean value must be -1 or lower, meaning
            // a proven loss, before the position counts as hopeless.
            double hopelessThresshold = Context.get("passWhenHopelessThreshhold", -1.0);
            // Search for the recommended move: if proven to be a loss, change recommendation
            int pidx = DomainUtils.searchActionIndex(dw.domain(), recommendedAction);
            if (pidx >= 0)
            {
                Node child = n.nthChild(pidx);
                if (child != null && child.meanValue() <= hopelessThresshold)
                {
                    if (debug)
                        System.out.println("Detected inevitable loss for move " + recommendedAction + ": #" + pidx + ": " + child.conciseDescription(dw.domain().getOwner()));
                    isDefeat = true;
                }
                else if (child != null && child.meanValue() < -0.5)
                {
                    if (debug)
                        System.out.println("Loss not quite inevitable for move " + recommendedAction + ": #" + pidx + ": " + child.conciseDescription(dw.domain().getOwner()) + ", v=" + child.meanValue());
                }
            }

            if (isDefeat)
            {
                // Investigate whether any explored nodes have scores over the threshhold - this would indicate
                // *incomplete* exploration, and if so cancel the resignation
                for (Node child : n.children())
                {
                    if (child != null && child.meanValue() > hopelessThresshold)
                    {
                        isDefeat = false;
                        if (debug)
                            System.out.println("### Possible search error detected - not all moves were solved, but AI selected known losing move " + recommendedAction + " (refuted by move #" +
                                    child.conciseDescription(dw.domain().getOwner()) + ", value=" + child.meanValue() + " ###");
                        break;
                    }
                }
            }
        }

        // A pass is preferred only when its child's mean value is exactly 1.
        boolean isVictory = Context.get("passWhenInevitable", false);
        if (isVictory)
        {
            isVictory = false;

            // Search for the pass move: if proven to be a win, pass instead
            int pidx = DomainUtils.searchActionIndex(dw.domain(), "Pass");
            if (pidx >= 0)
            {
                Node child = n.nthChild(pidx);
                if (child != null && child.meanValue() == 1)
                {
                    System.out.println("Detected inevitable win for move Pass: #" + pidx + ": " + rootNodeDescription);
                    isVictory = true;
                }
            }
        }


        // Priority order: hopeless pass, then resignation, then winning pass, then the
        // recommendation itself; passing is tried before resigning.
        if (isDefeat && DomainUtils.canPass(dw.domain()))
        {
            System.out.println("Hopeless position for " + dw.domain().getOwnerName() + " passing instead of " + recommendedAction + ".  Root position is " + rootNodeDescription + "\n" + rootValueDescription);
            StatusBar.setMessage("Pass (hopeless position for " + dw.domain().getOwnerName() + ")");

            // Choose "Pass" instead of resigning
            dw.applyAction("Pass");
        }
        else if (isDefeat && Context.get("resignWhenHopeless", false))
        {
            System.out.println("Hopeless position for " + dw.domain().getOwnerName() + " resigning instead of " + recommendedAction + ".  Root position is " + rootNodeDescription + "\n" + rootValueDescription);
            StatusBar.setMessage("Resign (hopeless position for " + dw.domain().getOwnerName() + ")");

            // The resignation is recorded against the side to move.
            dw.endGame(Result.RESIGNED, dw.domain().getOwner(), "Hopeless position for " + dw.domain().getOwnerName());
        }
        else if (isVictory && DomainUtils.canPass(dw.domain()))
        {
            System.out.println("Inevitable victory for " + dw.domain().getOwnerName() + " passing instead of " + recommendedAction);
            StatusBar.setMessage("Pass (inevitable victory for " + dw.domain().getOwnerName() + ")");
            dw.applyAction("Pass");
        }
        else
        {
            // A negative index means the recommendation is not a legal action here, so a pass or
            // no action replaces it.
            int mv = DomainUtils.actionIndex(dw.domain(), recommendedAction);
            if (mv >= 0)
            {
                dw.applyAction(recommendedAction);
            }
            else if (DomainUtils.canPass(dw.domain()))
            {
                System.out.println("### Search error detected - invalid move " + recommendedAction + "returned ### - will pass instead");
                dw.applyAction("Pass");
            }
            else
            {
                System.out.println("### Search error detected - invalid move " + recommendedAction + "returned ### - no action taken");
            }
        }
    }
}
