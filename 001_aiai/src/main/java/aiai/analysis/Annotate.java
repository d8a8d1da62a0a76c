/*
 * Turns search results into text commentary on a game's moves, using chess-style annotation
 * symbols. annotate compares the search from the position before the move (context, whose root
 * children are indexed by action) with the search after it (fromMove). It grades the reached
 * position and the move through Eval, then adds remarks based on counts of proven results, a
 * complexity test and the move's rank. first describes the starting position from the best root
 * child. last handles a final move without search nodes: it applies every legal action to copies
 * of the domain and checks their terminal scores.
 */
package aiai.analysis;

import aiai.analysis.utility.NodeUtilities;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;

import java.util.Arrays;

import search.Search;
import search.node.DisplayNode;
import search.node.HashNode;
import search.node.Node;
import search.util.NodeSorters;

public final class Annotate
{
    /**
     * Annotation symbols for results, position assessments and move marks; desc holds the printed
     * symbol, and the two static classifiers pick one from node values.
     */
    enum Eval
    {
        WON("1-0"), LOST("0-1"), DRAWN("\u00bd-\u00bd"),
        WINNING("+-"), EVEN("="), LOSING("-+"),
        ADVANTAGE("+/-"), SLIGHT_ADVANTAGE("+="), DISADVANTAGE("-/+"), SLIGHT_DISADVANTAGE("=+"),
        UNCLEAR("\u221e"),
        GOOD_MOVE("!"), BRILLIANT_MOVE("!!"), MISTAKE("?"), BLUNDER("??"), DUBIOUS("?!"), INTERESTING("!?");

        final String desc;
        Eval(String desc)
        {
            this.desc = desc;
        }

        /**
         * Grades the position that n represents. A node with a proven result maps straight to a
         * result symbol via knownScore(1), and a proven score other than 0, 1 or -1 falls through
         * to EVEN. Otherwise n's value for owner 1 picks a band: 0.3 gives ADVANTAGE, -0.15 gives
         * SLIGHT_DISADVANTAGE, and anything within ±0.1 gives EVEN.
         */
        static Eval classifyPosition(DisplayNode n, DisplayNode other)
        {
            if (NodeUtilities.isKnown(n))
            {
                if (((HashNode)n).knownScore(1) == 0) return DRAWN;
                if (((HashNode)n).knownScore(1) == 1) return WON;
                if (((HashNode)n).knownScore(1) == -1) return LOST;
            }
            else
            {
                // UNCLEAR wins when n's value for owner 1 and other's value for owner 0 have
                // opposite signs, so their product is negative; a zero on either side never
                // triggers it.
                if (score(n,1) * score(other,0) < 0) return UNCLEAR;

                // Bands are tested from strongest down, so 0.6 returns WINNING before the weaker
                // thresholds are reached.
                if (score(n,1) > 0.5) return WINNING;
                if (score(n,1) > 0.2) return ADVANTAGE;
                if (score(n,1) > 0.1) return SLIGHT_ADVANTAGE;
                if (score(n,1) < -0.5) return LOSING;
                if (score(n,1) < -0.2) return DISADVANTAGE;
                if (score(n,1) < -0.1) return SLIGHT_DISADVANTAGE;
            }

            return EVEN;
        }

        /**
         * Marks a move by the gap sEval - wEval. For the best move, a gap above 0.20 is brilliant
         * and above 0.10 is good. For any other move, the same gaps mean a blunder (dubious if
         * complex) and a mistake. Returns null when no mark applies, e.g. the best move with a gap
         * of 0.05, so callers must check for null.
         */
        static Eval classifyMove(boolean isBest, boolean isComplex, float sEval, float wEval)
        {
            if (isBest)
            {
                if (sEval - wEval > 0.20) return BRILLIANT_MOVE;
                if (sEval - wEval > 0.10) return GOOD_MOVE;
            }
            else
            {
                if (sEval - wEval > 0.20) return isComplex?DUBIOUS:BLUNDER;
                if (sEval - wEval > 0.10) return MISTAKE;
                if (isComplex) return INTERESTING;
            }

            return null;
        }
    }

    private Annotate()
    {
    }

    /**
     * Builds one character per sorted node. The node whose action index n() equals idx gets '*', a
     * proven node gets its concise description, and any other node gets '+', '-' or '.' by the
     * sign of its mean value. For example, best-first nodes positive, played, negative give "+*-".
     */
    private static String moveClassification(DisplayNode[] sortedNodes, int idx)
    {
        StringBuilder sb = new StringBuilder();
        for(DisplayNode n : sortedNodes)
        {
            if (n.n() == idx)
            {
                sb.append('*');
            }
            else if (NodeUtilities.isKnown(n))
            {
                sb.append(n.conciseDescription(n.scoreOwner()));
            }
            else
            {
                if (n.meanValue() > 0)
                {
                    sb.append('+');
                }
                else if (n.meanValue() < 0)
                {
                    sb.append('-');
                }
                else
                {
                    sb.append('.');
                }
            }
        }
        return sb.toString();
    }

    /**
     * Reads n's mean value from owner's side: it is returned as stored when owner is n's
     * scoreOwner and negated otherwise, so 0.4 stored for owner 0 reads as -0.4 for owner 1.
     */
    static final float score(DisplayNode n, int owner)
    {
        if (owner == n.scoreOwner())
        {
            return n.meanValue();
        }
        return -n.meanValue();
    }

    /**
     *
     * @param dom - domain before the move that preceeds the analysis
     * @param context - node we are moving from (only used for quality analysis)
     * @param move the move to analyse
     */
    public static final String annotate(Domain dom, Search context, Search fromMove, String move)
    {
        final StringBuilder posNotes = new StringBuilder();
        final int player = dom.getOwner();
        final StringBuilder notes = new StringBuilder();
        // Replies after the move, best first; response, the top-rated reply, supplies the value of
        // the position reached.
        DisplayNode[] responseNodes = NodeSorters.sort(fromMove.rootNode(), dom, "score");
        DisplayNode response = responseNodes[0];
        // The unsorted copy keeps children at their action index, so contextNodes[moveIdx] finds
        // the played move; the sorted list supplies the best move should and the rank.
        DisplayNode[] contextNodes = Arrays.copyOf(context.rootNode().children(), context.rootNode().children().length);
        DisplayNode[] contextNodesSort = NodeSorters.sort(context.rootNode(), dom, "score");
        DisplayNode should = contextNodesSort[0];
        int moveIdx = DomainUtils.actionIndex(dom, move);
        DisplayNode actual = contextNodes[moveIdx];
        // Stays -1 if no sorted node has the played move's index, which later prints as rank 0.
        int moveRank = -1;
        for(int i = 0; i < contextNodesSort.length; i++) {
            DisplayNode n = contextNodesSort[i];
            if (n.n() == moveIdx)
            {
                moveRank = i;
            }
        }

        // The move number is one past the history length, e.g. history 4 prints "5. ".
        notes.append(dom.historyCount()+1).append(". ").append(move).append(" ");
        Eval eval = Eval.classifyPosition(response, should);
        notes.append(eval.desc);
        notes.append(" ");

        // With at most one legal action there is nothing to judge, so only the position symbol and
        // "Forced." are returned.
        if (dom.numActions() <= 1)
        {
            notes.append("Forced.");
            return notes.toString();
        }

        // Counts children of response whose value is positive or negative for the mover; null
        // children are skipped.
        int goodCt = 0;
        int badCt = 0;
        for(DisplayNode n : response.children())
        {
            if (n != null)
            {
                if (score(n, player) > 0) goodCt++;
                if (score(n, player) < 0) badCt++;
            }
        }

        if (NodeUtilities.isKnown(actual))
        {
            posNotes.append(dom.getOwnerName());
            posNotes.append(actual.valueDescription());
            posNotes.append(" with best play. ");
        }
        else
        {
            // No negative child means "ahead" even when none is positive either, because this test
            // comes first.
            if (badCt == 0)
            {
                posNotes.append(dom.getOwnerName()).append(" is ahead. ");
            }
            else if (goodCt == 0)
            {
                posNotes.append(dom.getOwnerName()).append(" is in trouble. ");
            }
        }

        // Tallies proven outcomes of the replies from the mover's side to detect puzzles: exactly
        // one win (or draw) with every other reply lost, or exactly one loss among otherwise won
        // replies.
        int winCt = 0;
        int lossCt = 0;
        int drawCt = 0;
        for(DisplayNode n : responseNodes)
        {
            if (n != null && NodeUtilities.isKnown(n))
            {
                if (((HashNode)n).knownScore(player) == 1) winCt++;
                if (((HashNode)n).knownScore(player) == -1) lossCt++;
                if (((HashNode)n).knownScore(player) == 0) drawCt++;
            }
        }

        if ((winCt == 1) && (winCt + lossCt == responseNodes.length) && (lossCt > 0))
            posNotes.append("Puzzle: find the only winning move.  ");
        else if ((drawCt == 1) && (drawCt + lossCt == responseNodes.length) && (lossCt > 0))
            posNotes.append("Puzzle: find the only drawing move.  ");
        else if ((lossCt == 1) && (winCt + lossCt == responseNodes.length) && (winCt > 0))
            posNotes.append("Puzzle: find the only losing move.  ");

        // The position counts as complex when some move got more visits than average yet has a
        // below-average value. The test is skipped when the best move's result is already proven.
        boolean isComplex = false;
        if (!NodeUtilities.isKnown(should))
        {
            double sumVal = 0;
            double sumVis = 0;
            int expanded = 0;
            for(int i = 0;i < contextNodes.length; i++)
            {
                if (contextNodes[i] == null) continue;
                sumVal += contextNodes[i].meanValue();
                sumVis += contextNodes[i].visits();
                expanded++;
            }
            // If every child is null, expanded is 0 and both means are NaN; comparisons with NaN
            // are false, so count stays 0.
            double meanValue = sumVal/expanded;
            double meanVisits = sumVis/expanded;
            int count = 0;
            for(int i = 0;i < contextNodes.length; i++)
            {
                if (contextNodes[i] != null && contextNodes[i].visits() > meanVisits
                    && contextNodes[i].meanValue() < meanValue)
                {
                    count++;
                }
            }
            if (count > 0) isComplex = true;
        }

        // For the best move, the gap is the reached value minus the move node's own mean. For any
        // other move, it is the best move's mean minus what the reply leaves the mover, e.g. 0.45
        // - 0.20 = 0.25 gives BLUNDER or DUBIOUS.
        eval = (moveIdx == should.n()) ?
                Eval.classifyMove(true, isComplex, score(response, player), actual.meanValue()) :
                Eval.classifyMove(false, isComplex, should.meanValue(), score(response, player));
        if (eval != null)
        {
            notes.append(eval.desc);
            notes.append(" ");
        }

        // Counts proven outcomes of every move available before the move; a loss at depth 1 or
        // less counts as fast, and deeper losses as slow.
        int contextWinCt = 0;
        int fastLossCt = 0;
        int slowLossCt = 0;
        for(int i = 0; i < contextNodes.length; i++)
        {
            if (contextNodes[i] != null && NodeUtilities.isKnown(contextNodes[i]))
            {
                if (((HashNode)contextNodes[i]).knownScore(player) == 1) contextWinCt++;
                if (((HashNode)contextNodes[i]).knownScore(player) == -1)
                {
                    if (((HashNode)contextNodes[i]).depth() <= 1) fastLossCt++;
                    else slowLossCt++;
                }
            }
        }

        // Only the first matching remark in this chain is added. When every move loses, two moves
        // give the dilemma remark and three or more give Hobson's Choice; a lone losing move gives
        // neither.
        int allLosing = fastLossCt + slowLossCt;
        if (allLosing == contextNodes.length)
        {
            if (allLosing == 2) notes.append("The horns of a dilemma. ");
            else if (allLosing > 1) notes.append("Hobson's Choice. ");
        }
        else if (fastLossCt > 1 && fastLossCt == contextNodes.length - 1 && moveIdx == should.n())
        {
            notes.append("The only chance to survive. ");
        }
        else if (fastLossCt == 1 && contextNodes.length == 2 && moveIdx != should.n())
        {
            notes.append("It was a 50-50 chance and ").append(dom.getOwnerName()).append(" blew it! ");
        }
        else if (fastLossCt+slowLossCt > 1 && fastLossCt+slowLossCt == contextNodes.length - 1 && moveIdx == should.n())
        {
            notes.append("Threading the eye of the needle. ");
        }
        else if (contextWinCt > 0 && NodeUtilities.isKnownResult(response, player, -1))
        {
            notes.append("Snatching defeat from the jaws of victory. ");
        }
        else if (contextWinCt > 0 && !NodeUtilities.isKnownResult(response, player, 1))
        {
            // Besides the note, this case echoes the reply's value description to standard output.
            System.out.println("==== Missing all the vital organs ====");
            System.out.println(response.valueDescription());
            notes.append("Missing all the vital organs. ");
        }
        else if (NodeUtilities.isKnownResult(should, player, 1)
            && NodeUtilities.isKnownResult(response, player, 1)
            && ((HashNode)should).depth() - ((HashNode)response).depth() > 1)
        {
            // Reached when both the best move and the reply are proven wins for the mover and
            // should's depth exceeds response's by more than 1.
            notes.append(dom.actionDescription(should.n())).append(" wins faster ").append(dom.getOwnerName()).append(" likes to toy with their prey! ");
        }

        // Rank details appear only when a move other than the best falls more than 0.1 below the
        // best move's mean. The rank is 1-based, so moveRank 2 of 5 prints "Rank: 3 of 5.". The
        // bracketed pattern is added only for 4 to 10 moves.
        if (moveIdx != should.n() && (should.meanValue() - score(response, player)) > 0.1)
        {
            notes.append("Rank: ").append(moveRank+1).append(" of ").append(contextNodes.length).append(". ");
            if (moveRank > 0 && contextNodesSort.length > 3 && contextNodesSort.length <= 10)
            {
                notes.append("[").append(moveClassification(contextNodesSort, moveIdx)).append("]. ");
            }
            if (moveIdx != should.n())
            {
                // The best move and its value are named only when NodeUtilities.aGtB ranks should
                // above actual.
                if (NodeUtilities.aGtB(should, actual))
                {
                    notes.append(dom.actionDescription(should.n())).append("(").append(should.valueDescription()).append(") was better here. ");
                }
            }
            else
            {
                if (contextNodesSort.length > 1
                    && (contextNodesSort[0].meanValue() - contextNodesSort[1].meanValue()) > 0.20)
                {
                    notes.append("Best move by far. ");
                }
            }
        }

        // Concatenate the principal children
        DisplayNode n = response;
        Domain ndom = dom.deepCopy();
        DomainUtils.applyAction(ndom, move);
        StringBuilder contNames = new StringBuilder();
        DisplayNode[] children;
        while(n != null && n.scoreOwner() != player)
        {
            if (contNames.length() > 0) contNames.append(" - ");
            contNames.append(ndom.actionDescription(n.n()));
            ndom.applyNthAction(n.n());
            children = Arrays.copyOf(n.children(), n.children().length);
            if (children != null && children.length > 1)
            {
                children = NodeSorters.sort((Node)n, dom, "score");
            }
            n = (children != null && children.length > 0) ? children[0] : null;
        }

        if (n != null)
        {
            if (contNames.length() > 0) contNames.append(" - ");
            contNames.append(ndom.actionDescription(n.n()));
        }

        if (should.n() != moveIdx)
        {
            // How many winning continuations does this move have?
            ndom = dom.deepCopy();
            DomainUtils.applyAction(ndom, move);
            // Collects the names of replies proven to win for the mover. A trap is reported only
            // when some but not all replies are such, e.g. 2 of 5.
            StringBuilder losingMoves = new StringBuilder();
            int winCount = 0;
            for(int i = 0; i < responseNodes.length; i++)
            {
                if (responseNodes[i] != null && NodeUtilities.isKnownResult(responseNodes[i], player, 1) )
                {
                    if (losingMoves.length() > 0) losingMoves.append(", ");
                    losingMoves.append(ndom.actionDescription(responseNodes[i].n()));
                    winCount++;
                }
            }
            if (winCount > 0 && winCount < responseNodes.length)
            {
                posNotes.append("Trap (").append(losingMoves).append(" fatal here)");
            }
        }

        // Position remarks always come last, after the move marks and the narrative remark.
        if (posNotes.length() > 0)
        {
            notes.append(posNotes);
        }
        return notes.toString();
    }

    /**
     * Describes the starting position. It shows 50 times the best root child's mean value,
     * truncated to an int, as a percentage: 0.3 gives "Estimated 15% 1st player advantage.".
     * Values strictly between -1 and 1 print no estimate, and negative values keep their minus
     * sign.
     */
    public static final String first(Domain dom, Search context)
    {
        StringBuilder notes = new StringBuilder();
        DisplayNode[] contextNodesSort = NodeSorters.sort(context.rootNode(), dom, "score");

        notes.append(dom.name()).append(": ").append(dom.getOwnerName()).append(" to move. ");
        float score = 50.0f*contextNodesSort[0].meanValue();
        if (score >= 1.0f) notes.append("Estimated ").append((int)score).append("% 1st player advantage.");
        else if (score <= -1.0f) notes.append("Estimated ").append((int)score).append("% 2nd player advantage.");
        return notes.toString();
    }

    public static final String last(Domain dom, Search context, String move)
    {
        int player = dom.getOwner();
        StringBuilder notes = new StringBuilder();

        // The actual outcome is the mover's mcScore after applying the move to a copy of the
        // domain.
        Domain test = dom.deepCopy();
        DomainUtils.applyAction(test, move);

        float score = test.mcScore(player);
        String endDescription = test.stateDescription();

        notes.append(dom.historyCount()+1).append(". ").append(move).append(" ");
        notes.append(endDescription).append(". ");

        // Only exactly one legal action counts as forced here.
        if (dom.numActions() == 1)
        {
            notes.append("Forced. ");
            return notes.toString();
        }

        int winCount = 0;
        int drawCount = 0;
        int lossCount = 0;
        StringBuilder better = new StringBuilder();
        int numActions = dom.numActions();
        // Tries each action on a fresh copy. A terminal result is tallied by score and listed as
        // better when it beats the actual score; a non-terminal result is listed as better
        // whenever the actual move did not win.
        for(int i = 0; i < numActions; i++)
        {
            test = dom.deepCopy();
            test.applyNthAction(i);
            if (test.isTerminal())
            {
                float testScore = test.mcScore(player);
                if (testScore == 1) winCount++;
                if (testScore == -1) lossCount++;
                if (testScore == 0) drawCount++;

                if (testScore > score)
                {
                    if (better.length() > 0) better.append(", ");
                    better.append(dom.actionDescription(i));
                }
            }
            else
            {
                if (score != 1)
                {
                    if (better.length() > 0) better.append(", ");
                    better.append(dom.actionDescription(i));
                }
            }
        }

        // Actions whose game did not end after one step.
        int unclassified = numActions - winCount - drawCount - lossCount;

        // After a win, the move is praised only if it was the sole win or every action won. After
        // a draw, better moves are listed when any alternative won or stayed open; otherwise a
        // lone draw is the only move. After a loss, any better or undecided alternative is listed.
        if (score == 1)
        {
            if (winCount == 1)
            {
                notes.append("The only move. ");
            }
            else if (winCount == numActions)
            {
                notes.append("All moves won! ");
            }
         }
         else if (score == 0)
         {
             if (winCount > 0 || unclassified > 0)
             {
                 notes.append("Better: ").append(better).append(". ");
             }
             else if (drawCount == 1)
             {
                 notes.append("The only move. ");
             }
             // otherwise only losing moves
        }
        else
        {
            if (better.length() > 0) notes.append("Better: ").append(better).append(". ");
        }
        return notes.toString();
    }
}
