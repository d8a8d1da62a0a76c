/*
 * Picks a uniformly random legal move for the side to play, after building a one-level tree of
 * every action so that the usual move statistics can be reported. search works on a deep copy of
 * the domain, keeps the tree in rootNode and fills the shared stats map. init resets rootNode and
 * reads quietMode from the parameters, falling back to defaults(). Pondering does nothing, and
 * every domain is accepted.
 */
package search.test;

import aiai.core.domain.Domain;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.json.JSONUtilities;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import search.Search;
import search.SearchTypes;
import search.WorkerListener;
import search.book.Book;
import search.node.Node;
import search.node.SimpleNode;
import search.util.NodeHelper;

/**
 * Stupid AI which chooses moves at random.
 */
@ClassDescription(desc = "Chooses a random move from those available.  Very Weak, but a useful benchmark for testing against.")
public class Random implements Search
{
    protected Node rootNode;
    protected boolean quietMode = false;
    protected WorkerListener listener;
    protected final Map<String, Object> stats = new HashMap<>();
    final java.util.Random rand = new java.util.Random();

    @Override
    public Map<String, Object> defaults()
    {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("quietMode", Boolean.FALSE);
        return defaults;
    }

    @Override
    public String search(WorkerListener searchListener, Domain newDomain, Book endings)
    {
        long bonneChance;
        int bestMoveIndex;

        Domain domain = newDomain.deepCopy();
        listener = searchListener;
        int n = domain.numActions();

        rootNode = new SimpleNode(domain.getOwner(), null, 0, n);

        for (int i = 0; i < rootNode.numActions(); i++)
        {
            Domain domState = domain.deepCopy();
            // childOwner is read before the action is applied, so each leaf is owned by the player
            // who made its move, while its action count is the number of replies available after
            // that move.
            int childOwner = domState.getOwner();

            domState.applyNthAction(i);

            Node leaf = new SimpleNode(childOwner, rootNode, i, domState.numActions());
            rootNode.addChild(leaf);
        }

        // nextInt(n) returns an index in 0..n-1, so the domain must offer at least one action;
        // with n equal to 0 it throws IllegalArgumentException.
        bonneChance = rand.nextInt(n);

        bestMoveIndex = (int) bonneChance;

        // Fixed figures describe a single instant choice; Random never stores a SortedNodeList
        // entry itself, so moveValues lists the root's children.
        stats.put("Iterations", 1);
        stats.put("Seconds", 0.0);
        stats.put("Its/sec", Integer.MAX_VALUE);
        stats.put("NodeStats", NodeHelper.moveValues(domain, rootNode, stats));

        if (listener != null) listener.endWork("Selected " + domain.actionDescription(bestMoveIndex));

        return domain.actionDescription(bestMoveIndex);
    }

    public void init(Map<String, Object> params)
    {
        Map<String, Object> defaults = defaults();
        quietMode = JSONUtilities.findBoolean(params, "quietMode", defaults);

        rootNode = null;
    }

    @Override
    public Node rootNode()
    {
        return rootNode;
    }


    public String toString()
    {
        return displayName();
    }

    @Override
    public Map<String, Object> stats()
    {
      return stats;
    }

    protected String displayName()
    {
        return "Random player; chooses a random move.";
    }


    public EnumSet<SearchTypes> searchTypes()
    {
        return EnumSet.of(SearchTypes.ALGORITHMIC, SearchTypes.STUPID);
    }

    @Override
    public void ponder(WorkerListener ponderListener, Domain domain, Book endings, Node lastRoot,
                       String resultString)
    {
        // Do nothing
    }

    @Override
    public boolean isSearchValid()
    {
      return true;
    }

    @Override
    public boolean isCompatible(Domain game)
    {
        return true;
    }
}
