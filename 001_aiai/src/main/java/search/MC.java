/*
 * Estimates each root action's value by flat Monte Carlo sampling, with no tree below the root.
 * Each sample applies one root action to a fresh copy of the position, evaluates the result, and
 * adds it to that action's child node and to the root. Actions are sampled in round-robin sweeps
 * until the iteration or time limit is reached or a stop is requested. The sorted root children
 * then give the returned move and the statistics. init must run first to set the limits and the
 * root selection mode.
 */
package search;

import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.json.JSONUtilities;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import search.book.Book;
import search.node.Node;
import search.node.SimpleNode;
import search.util.Feedback;
import search.util.NodeSorters;

/**
 * A Monte Carlo agent (no tree)
 * - repeatedly plays each root action and evaluates the result
 * - selects an action according to the root selection mode
 */
@ClassDescription(desc = "Monte Carlo simulations, with no tree.  Weak, but a useful benchmark for testing.")
public class MC implements Search
{
	private Node rootNode;
	private int searchMaxIterations;
	private double searchMaxSeconds;
	private String rootSelectionMode;
	private Map<String, Object> stats;

	@Override
	public void init(final Map<String, Object> params)
	{
		Map<String, Object> defaults = defaults();
		// A negative limit means no limit in the search loop; maxIterations defaults to -1 and
		// maxSearchSecs to 1.0, so by default only time ends the search.
		searchMaxIterations = JSONUtilities.findInt(params, "maxIterations", defaults);
		searchMaxSeconds = JSONUtilities.findDouble(params, "maxSearchSecs", defaults);
		if (searchMaxIterations <= 0 && searchMaxSeconds <= 0.0)
			System.out.println("Search may not terminate!");
		rootSelectionMode = JSONUtilities.findString(params, "rootSelection", defaults);
	}

	@Override
	public Map<String, Object> defaults()
	{
		Map<String, Object> defaults = new HashMap<>();
		defaults.put("maxIterations", -1);
		defaults.put("maxSearchSecs", 1.0);
		defaults.put("quietMode", Boolean.FALSE);
		defaults.put("rootSelection", "score");
		return defaults;
	}

	@Override
	public String search(final WorkerListener listener, final Domain domain, final Book endings) 
	{
		final long start_at = System.currentTimeMillis();
		final long stop_at = start_at + (long) (searchMaxSeconds*1000);
		
		stats = new HashMap<>();

		rootNode = new SimpleNode(domain.getOwner(), null, -1, domain.numActions());
		Feedback feedback = new Feedback(listener, domain, rootNode, searchMaxIterations, searchMaxSeconds, this.getClass().getSimpleName());
		feedback.notifyStart();
		
		int iterations = 0;

		// Each pass of this loop is one sweep over all root actions, and every single action tried
		// counts as one iteration.
		while(   (searchMaxIterations < 0 || iterations < searchMaxIterations) &&
				 (searchMaxSeconds < 0 || System.currentTimeMillis() <= stop_at) )
		{
			//per-iteration:
			for (int actionIdx=0; actionIdx<rootNode.numActions(); actionIdx++, iterations++)
			{
				// The limits are rechecked before every action, so a sweep can end part way.
				// Example: with 3 actions and maxIterations 10, actions run 0,1,2,0,1,2,0,1,2,0
				// and action 0 collects 4 results.
				if (!(   (searchMaxIterations < 0 || iterations < searchMaxIterations) &&
						 (searchMaxSeconds < 0 || System.currentTimeMillis() <= stop_at) ))
					break;
				
				final Domain domState = domain.deepCopy();
				domState.reify();
				
				// Read before applyNthAction, so the leaf is owned by the player who chose the
				// action, while its child count is the number of actions after it.
				final int childOwner = domState.getOwner();
				domState.applyNthAction(actionIdx); //to reach new children
				
				// Child nodes are created lazily on an action's first sample and reused for every
				// later sample of it.
				Node leaf = rootNode.nthChild(actionIdx);
				if (leaf==null)
				{
					leaf = new SimpleNode(childOwner, rootNode, actionIdx, domState.numActions());
					rootNode.addChild(leaf);
				}
				domState.evaluate();
				leaf.addResult(domState);
				rootNode.addResult(domState);
			}

			feedback.heartbeat(iterations, start_at);

			// A stop request is only noticed after a full sweep, not between individual actions.
			if (listener!=null && listener.isStopRequested())
				break;	
		}
		
		final double seconds = (System.currentTimeMillis()-start_at)/1000.0;
		
		stats.put("Iterations", iterations);
		stats.put("Seconds", seconds);
		stats.put("Its/sec", (int)(iterations/seconds));
		// NodeSorters orders the root children by rootSelectionMode ("score" by default); the
		// first is chosen, and its n() is used as the action index for the description.
		Node[] options = NodeSorters.sort(rootNode, domain, rootSelectionMode);
		stats.put("SortedNodeList", options);
		Node best = options[0];
		feedback.notifyEnd(best, iterations, start_at);
		
		return domain.actionDescription(best.n());
	}
		
	@Override
	public EnumSet<SearchTypes> searchTypes() 
	{
		return EnumSet.of(SearchTypes.MONTE_CARLO);
	}

    @Override
    public Node rootNode()
    {
        return rootNode;
    }

	@Override
	public boolean isCompatible(Domain game)
	{
		return true;
	}

	@Override
	public void ponder(final WorkerListener listener, Domain domain, Book endings, Node lastRoot, String lastMove) { }
	
	@Override
	public boolean isSearchValid()
	{
		return true;
	}
	
	@Override
	public Map<String, Object> stats()
	{
		return stats;
	}

	public String toString()
	{
		return "MC (t=" + Definitions.twodp.format(searchMaxSeconds) + "s)";
	}

}
