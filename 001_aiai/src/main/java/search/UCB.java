/*
 * Picks a move by flat Monte Carlo sampling of the root's actions, with no tree below the root.
 * scanNodes first creates a child for every legal action and scores each one once. It then
 * repeatedly lets UCBChoice pick a child by mean value plus exploration bonus, applies only that
 * action to a fresh copy of the domain, evaluates it, and adds the result to both the child and
 * the root. When the iteration or time budget runs out, rootChoice sorts the children by the
 * configured selection mode and the first one is the answer.
 */
package search;

import aiai.core.domain.Domain;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import search.book.Book;
import search.node.Node;
import search.node.SimpleNode;
import search.util.Feedback;
import search.util.NodeHelper;
import search.util.NodeSorters;

@ClassDescription(desc = "Monte Carlo simulations, with no tree.  Uses Upper Confidence Bounds to channel more tests into the most rewarding nodes.")
public class UCB extends BaseSearch
{
	protected Feedback		feedback;
	protected Node			rootNode;
	WorkerListener			listener;
	/**
	 * Sample count shared by both loops of scanNodes, so the seeding samples count toward
	 * searchMaxIterations.
	 */
	int 					iterations;
	
	// -------------------------------------------------------------------------------------------------
	@Override
	public void init(Map<String, Object> params)
	{
		// Reads its own five settings here without calling super.init.
		Map<String, Object> defaults = defaults();
		expConst = (float)JSONUtilities.findDouble(params, "explore", defaults);
		searchMaxIterations = JSONUtilities.findInt(params, "maxIterations", defaults);
		searchMaxSeconds = (float)JSONUtilities.findDouble(params, "maxSearchSecs", defaults);
		// Warns when neither limit is positive.
		if (searchMaxIterations <= 0 && searchMaxSeconds <= 0.0)
			System.out.println("Search may not terminate!");
		
		quietMode = JSONUtilities.findBoolean(params, "quietMode", defaults);
		rootSelectionMode = JSONUtilities.findString(params, "rootSelection", defaults);
		
		rootNode = null;		
	}
	
	@Override
	public Map<String, Object> defaults()
	{
		Map<String, Object> defaults = new HashMap<>();
		defaults.put("explore", 0.7);
		// Minus one means no iteration cap, so by default only the 0.5 second limit ends the
		// search.
		defaults.put("maxIterations", -1);
		defaults.put("maxSearchSecs", 0.5);
		defaults.put("quietMode", Boolean.FALSE);
		defaults.put("rootSelection", "score");
		return defaults;
	}
	// -------------------------------------------------------------------------------------------------
	@Override
	void resetSearch(Domain domain)
	{
		final int n = domain.numActions();
		// The root gets one child slot per legal action and is owned by the player to move.
		rootNode = newNode(domain.getOwner(), null, 0, n, domain);
		isSearchValid = false;
		domain.prepareForSearch();
	}
	
	@Override
	protected String continueSearch(WorkerListener searchListener, Domain newDomain, Book endings)
	{
		final Domain domain = newDomain.deepCopy();			// work with a copy of the domain not to mess the original
		final int n = domain.numActions();
		feedback = new Feedback(searchListener, domain, rootNode, searchMaxIterations, searchMaxSeconds, getClass().getSimpleName());
		listener = searchListener;
		isSearchValid = true;
		// With one legal action and shortcuts allowed, no sampling runs.
		if (n == 1 && allowShortcuts)
			return singleActionChoice(domain);
		
		Node bestMove = scanNodes(domain);
		
		if (bestMove == null)
		{
			StringBuilder debugText = new StringBuilder();
			debugText.append(getClass().getSimpleName()+" did not find any viable moves with "+rootSelectionMode+".");
			for(int i=0; i<n; i++)
			{
				Node child = rootNode.nthChild(i);
				if (child == null)
					debugText.append(i+": null\n");
				else
					debugText.append(child.toString()+"\n");
			}
			isSearchValid = false;
			throw new UnsupportedOperationException(debugText.toString());
		}
		
		// The child's n is the action index it was created with in scanNodes.
		final int bestMoveIndex = bestMove.n();
		return domain.actionDescription(bestMoveIndex);
	}

	protected Node newNode(int owner, Node parent, int index, int nChildren, final Domain state)
	{
		return new SimpleNode(owner, parent, index, nChildren);
	}
	
	protected Node scanNodes(final Domain domain)
	{
		final long start_at = System.currentTimeMillis();
		// For example 0.5 seconds gives a stop time 500 ms after the start.
		final long stop_at = start_at+(long)(searchMaxSeconds*1000.0);
		stats.clear();

		feedback.notifyStart();
	
		// first let's make sure we've explored at least ONCE per node
		this.iterations = 0;
		
		// Seeding loop: every root action gets a child and one sample, so UCBChoice can read every
		// child. Example: with maxIterations 10 and 4 actions, 4 seeding samples leave 6 UCB
		// samples.
		for (int i = 0; i < rootNode.numActions(); i++)
		{
			final Domain domState = domain.deepCopy();
			domState.reify();
			// Read before the action is applied, so the child is owned by the player who made the
			// move.
			final int childOwner = domState.getOwner();
			applyAction(domState, i);	// updates the domState					
			final Node leaf = newNode(childOwner, rootNode, i, domState.numActions(), domState);
			rootNode.addChild(leaf);
			// The state is scored directly by evaluate, with no random playout.
			domState.evaluate();
			leaf.addResult(domState);
			this.iterations++;
		}
		
		// then keep sampling the child chosen by UCB
		while ((searchMaxIterations < 0 || iterations < searchMaxIterations) && (searchMaxSeconds < 0 || System.currentTimeMillis() <= stop_at))
		{
			// A fresh copy each time, so only the one chosen action is ever applied.
			final Domain domState = domain.deepCopy(); 
			domState.reify();
			
			final Node leaf = UCBChoice(rootNode);
			applyAction(domState, leaf.n());	// updates the domState
			domState.evaluate();
			leaf.addResult(domState);
			// The root's visit count feeds the exploration term in UCBChoice.
			rootNode.addResult(domState);
			iterations++;
			feedback.heartbeat(iterations, start_at);
		
			if (listener != null && listener.isStopRequested())
				break;
		}
		
		final double seconds = (double)(System.currentTimeMillis() - start_at)/1000.0;
		Node bestMove = rootChoice(domain);			
		feedback.notifyEnd(bestMove, iterations, start_at);
		NodeHelper.fillStats(domain, rootNode, stats, iterations, seconds);
		return bestMove;
	}

	private Node rootChoice(final Domain domain)
	{
		Node []options = NodeSorters.sort(rootNode, domain, rootSelectionMode);
		stats.put("SortedNodeList", options);
		return options[0];
	}

	protected Node UCBChoice(final Node node)
	{
		final int childCount = node.numActions();
		if (childCount == 1)
			return node.nthChild(0);
		
		Node best_choice = null;
		float best_value = Float.NEGATIVE_INFINITY;
		final float exploreMultiplier = FastMaths.intRootLog(node.visits()) * expConst;	// move constant expression outside loop
		for(int i = 0; i < childCount; i++)
		{
			// No null check here: this relies on the seeding loop having filled every child slot
			// of the root.
			final Node ptr = node.nthChild(i);

			final float exploit = ptr.meanValue();
			final float explore = FastMaths.intRootRecip(ptr.visits()) * exploreMultiplier;		// UCB formula = root(ln(parent)/me)

			final float value = exploit + explore;
				
			// Strict comparison, so among equal values the first child found wins.
			if (value > best_value)
			{
				best_value = value;
				best_choice = ptr;
			}
		}
		return best_choice;
	}
	
	@Override
	public EnumSet<SearchTypes> searchTypes() { return EnumSet.of(SearchTypes.MONTE_CARLO, SearchTypes.LEARNING, SearchTypes.EXPERIMENTAL); }

	protected String singleActionChoice(final Domain domain)
	{
		if (!quietMode)
			System.out.println("Move "+domain.historyCount()+": returning only legal move, "+domain.actionDescription(0));
		
		final Node child0 = newNode(domain.getOwner(), rootNode, 0, 1, domain);
		rootNode.addChild(child0);		
		
		stats.clear();
		stats.put("Iterations", 1);
		stats.put("Seconds", 0.0);
		stats.put("Its/sec", 0);
		stats.put("SortedNodeList", rootNode.children());
				
		NodeHelper.fillStats(domain, rootNode, stats, 1, 0.0);
		
		return domain.actionDescription(0);
	}

	// -------------------------------------------------------------------------------------------------
	
	@Override
	public Node rootNode()
	{
		return rootNode;
	}
	
	@Override
	public boolean isCompatible(final Domain game)
	{
		// Needs nothing beyond the basic domain interface, so any domain is accepted.
		return true;
	}
}
