package aiai.analysis.utility;

import search.node.AlphaBetaNode;
import search.node.DisplayNode;
import search.node.SolvingNode;

/**
 * Reads proven (known) results from the nodes of any search tree: solving nodes record them
 * directly, alpha-beta nodes hold them as values beyond the win and loss bounds.
 */
public final class NodeUtilities
{
    private NodeUtilities()
    {
        // Static helpers only.
    }

    /**
     * @return if the node's result is proven.
     */
    public static boolean isKnown(DisplayNode node)
    {
        // Only solving and alpha-beta nodes can be proven; any other node kind always reads as
        // unknown.
        if (node instanceof SolvingNode)
            return ((SolvingNode) node).isKnown();
        if (node instanceof AlphaBetaNode)
            return ((AlphaBetaNode) node).isKnown();
        return false;
    }

    public static boolean isKnown(SolvingNode node)
    {
        // A null node counts as unknown.
        return node != null && node.isKnown();
    }

    /**
     * @return the proven result for the player: +1 win, 0 draw, -1 loss; 0 if not known.
     */
    public static int knownScore(DisplayNode node, int player)
    {
        // An unknown result also gives 0, like a draw; call isKnown to tell the two apart.
        if (!isKnown(node))
            return 0;
        if (node instanceof SolvingNode)
            return ((SolvingNode) node).knownScore(player);
        // An alpha-beta proof is only ever a win or a loss, never a draw. For example, if the
        // owner loses and the player is not the owner, the result is +1.
        boolean ownerWins = ((AlphaBetaNode) node).ownerWins();
        boolean isOwner = node.scoreOwner() == player;
        return (ownerWins == isOwner) ? 1 : -1;
    }

    /**
     * @return if the node is proven to give the player the result (+1 win, 0 draw, -1 loss).
     */
    public static boolean isKnownResult(DisplayNode node, int player, int result)
    {
        return isKnown(node) && knownScore(node, player) == result;
    }

    /**
     * @return the number of moves to the proven result, or -1 if the result is not known.
     */
    public static int getDepth(DisplayNode node)
    {
        if (!isKnown(node))
            return -1;
        if (node instanceof SolvingNode)
            return ((SolvingNode) node).depth();
        // A negative search depth is reported as 0.
        return Math.max(0, ((AlphaBetaNode) node).lastSearchDepth);
    }

    /**
     * @return if both nodes are proven to give the player the same result.
     */
    public static boolean knownValuesMatch(DisplayNode a, DisplayNode b, int player)
    {
        return isKnown(a) && isKnown(b) && knownScore(a, player) == knownScore(b, player);
    }

    /**
     * @return if move a is better than move b for the player who chooses between them (the score
     *         owner of a): a proven result beats an estimate of the same sign, a quicker win and a
     *         slower loss are better, otherwise the higher mean value wins.
     */
    public static boolean aGtB(DisplayNode a, DisplayNode b)
    {
        // Any node beats null; a null a never beats anything.
        if (b == null)
            return a != null;
        if (a == null)
            return false;
        int player = a.scoreOwner();
        // Both proven: the better result wins. With equal wins the shallower one is better, and
        // with equal losses the deeper one. Equal draws, or equal depths, give false.
        if (isKnown(a) && isKnown(b))
        {
            int sa = knownScore(a, player);
            int sb = knownScore(b, player);
            if (sa != sb)
                return sa > sb;
            if (sa > 0)
                return getDepth(a) < getDepth(b);
            if (sa < 0)
                return getDepth(a) > getDepth(b);
            return false;
        }
        // b's mean is negated when b is scored for the other player. For example, an unknown b
        // owned by the opponent with mean 0.4 is compared as -0.4. A proven side counts as +1, 0
        // or -1 against the other side's mean.
        float va = isKnown(a) ? knownScore(a, player) : a.meanValue();
        float vb = isKnown(b) ? knownScore(b, player) : (b.scoreOwner() == player ? b.meanValue() : -b.meanValue());
        return va > vb;
    }
}
