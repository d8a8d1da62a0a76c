/*
 * Chooses a move by UCT tree search whose expansion step is steered by values learned during the
 * same search. Each iteration copies the domain, descends the tree by UCB, expands a child, plays
 * random moves until the game ends or a move cap is hit, and backs the result up through the node
 * parents. On the way it records the hash delta and mover of every descent and playout move in the
 * shared history and owners arrays, indexed by hindex. updateTD then folds the final score into
 * tdMap for each recorded hash, and expandTree reads tdMap so later iterations prefer unexpanded
 * actions that scored well in earlier ones.
 */
package search;

import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.FastMaths;
import aiai.core.utility.ReflectionHelper;
import aiai.core.utility.json.JSONUtilities;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import search.book.Book;
import search.node.Node;
import search.node.SimpleNode;
import search.util.Feedback;
import search.util.NodeHelper;
import search.util.NodeSorters;

@ClassDescription(desc = "UCT + Temporal Difference learning.")
public class TDUCT extends BaseSearch
{
	/**
	 * Capacity shared by history and owners; hindex indexes both arrays together.
	 */
	private static final int MAX_HISTORY = 1000;
	
	/**
	 * Decay read from tdLambda (default 0.9); each update multiplies the stored value by it before
	 * adding the new score.
	 */
	private float 						lambda;
	/**
	 * Learned value per move hash, built up across the iterations of one search and cleared when
	 * buildTree starts.
	 */
	private Map<Long, Double> 			tdMap = new HashMap<>();
	/**
	 * Hash deltas of this iteration's moves in the order played; only the first hindex entries
	 * belong to the current iteration.
	 */
	private long[]						history = new long[MAX_HISTORY];
	private int[]						owners = new int[MAX_HISTORY]; // we need this as rates is from the point of view of the mover.
	private int							hindex = 0;
	//---------------------------------------------------------------------------------
	private Node						rootNode;						// used for reuse
	private Feedback					feedback;
	private WorkerListener				listener;
	/**
	 * With the default, a playout stops after 200 random moves even if the game is not over, and
	 * the result is backed up from the state reached.
	 */
	private int							maxMovesInPlayout = 200;		// negative means no limit
	
	//---------------------------------------------------------------------------------
	
	@Override
	void resetSearch(Domain domain)
	{
		final int n = domain.numActions();
		// The root gets one child slot per legal action and is owned by the player to move;
		// isSearchValid stays false until continueSearch sets it.
		rootNode = newNode(domain.getOwner(), null, 0, n, domain);
		isSearchValid = false;
		domain.prepareForSearch();
	}
	
	@Override
	protected String continueSearch(WorkerListener searchListener, Domain newDomain, Book endings) throws Exception
	{
		final Domain domain = newDomain.deepCopy();			// work with a copy of the domain not to mess the original
		final int n = domain.numActions();
		feedback = new Feedback(searchListener, domain, rootNode, searchMaxIterations, searchMaxSeconds, getClass().getSimpleName());
		listener = searchListener;
		isSearchValid = true;
		// With one legal action and shortcuts allowed, no search runs and that action is returned
		// at once.
		if (n == 1 && allowShortcuts)
			return singleActionChoice(domain);
		
		Node bestMove = buildTree(domain);
		
		// No best move: each root child is listed in the message, the search is marked invalid and
		// an exception is thrown.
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
		
		// A node's n is the action index it was created with, so it maps straight back to an
		// action of the copied domain.
		final int bestMoveIndex = bestMove.n();
		return domain.actionDescription(bestMoveIndex);
	}

	protected void runSimulation(final Domain domState, final Node node)
	{
		int stepCounter = 0;			// guard against the pathological case where required actions don't prune the list
		try
		{
			// Because of short-circuiting, stepCounter++ is only reached when the cap is
			// non-negative, so a negative cap plays until the state is terminal.
			while (!domState.isTerminal() && (maxMovesInPlayout < 0 || stepCounter++ < maxMovesInPlayout))
			{	
				final int numActions = domState.numActions();
				final int moveIndex = ThreadLocalRandom.current().nextInt(numActions);
				// The owner is read before the move, because afterwards getOwner reports the next
				// player to move.
				owners[hindex] = domState.getOwner();
				domState.applyNthAction(moveIndex);
				// Stores only the move's hash delta, matching the tree descent.
				history[hindex++] = domState.lastHashDelta();
			}
		}
		catch (Throwable t)
		{
			// A failure ends the playout early and is printed, not rethrown, so backpropagation
			// and updateTD still run on the state reached.
			if (!quietMode)
				System.out.println(ReflectionHelper.dumpDomain(domState));
			
			t.printStackTrace();
		}
	}

	protected void backpropagate(final Node node, final Domain domState)
	{
		// Every node from the leaf up to and including the root receives the same final state.
		for (Node ptr = node; ptr != null; ptr = ptr.parent())
			ptr.addResult(domState);
	}

	protected Node newNode(int owner, Node parent, int index, int nChildren, final Domain state)
	{
		// descendTree casts nodes to SimpleNode, so an override must keep returning SimpleNode
		// instances.
		return new SimpleNode(owner, parent, index, nChildren);
	}
	
	protected String singleActionChoice(final Domain domain)
	{
		if (!quietMode)
			System.out.println("Move "+domain.historyCount()+": returning only legal move, "+domain.actionDescription(0));
		
		// Adds the single child at index 0 so the root and the stats report the chosen move as if
		// it had been searched.
		final Node child0 = newNode(domain.getOwner(), rootNode, 0, 1, domain);
		rootNode.addChild(child0);		
		
		// Stats are filled as one iteration in zero seconds.
		stats.clear();
		stats.put("Iterations", 1);
		stats.put("Seconds", 0.0);
		stats.put("Its/sec", 0);
		stats.put("SortedNodeList", rootNode.children());
				
		NodeHelper.fillStats(domain, rootNode, stats, 1, 0.0);

		return domain.actionDescription(0);
	}

	protected Node rootChoice(final Domain domain)
	{
		// The first entry of the array sorted by rootSelectionMode is the chosen move.
		Node []options = NodeSorters.sort(rootNode, domain, rootSelectionMode);
		stats.put("SortedNodeList", options);
		return options[0];
	}

	@Override
	public Node rootNode()
	{
		return rootNode;
	}

	// -------------------------------------------------------------------------------------------------
	@Override
	public void init(Map<String, Object> params)
	{
		// super.init loads the shared settings first; lambda is then read with the tdLambda
		// default.
		super.init(params);
		Map<String, Object> defaults = defaults();
		lambda = (float)JSONUtilities.findDouble(params, "tdLambda", defaults);

		// Drops any tree kept for reuse.
		rootNode = null;		
	}
	
	@Override
	public Map<String, Object> defaults()
	{
		Map<String, Object> defaults = super.defaults();
		defaults.put("tdLambda", 0.9);
		return defaults;
	}
	// -------------------------------------------------------------------------------------------------

	protected Node buildTree(final Domain domain) throws Exception
	{
		final long start_at = System.currentTimeMillis();
		// For example 0.5 seconds gives a stop time 500 ms after the start; a negative time or
		// iteration limit removes that limit from the loop test.
		final long stop_at = start_at+(long)(searchMaxSeconds*1000.0);
		stats.clear();

		// Learned values are not carried from one search into the next.
		tdMap.clear();
		feedback.notifyStart();
		
		int iterations = 0;
		while ((searchMaxIterations < 0 || iterations < searchMaxIterations) && (searchMaxSeconds < 0 || System.currentTimeMillis() <= stop_at))
		try
		{
			final Domain domState = domain.deepCopy();
			domState.reify();			
			// Reset so that history and owners hold only this iteration's path.
			hindex = 0;
			final Node twig = descendTree(domState, rootNode);
			// A twig visited fewer than visitsBeforeExpansion times is simulated from directly,
			// without adding a child.
			final Node leaf = (twig.visits() < visitsBeforeExpansion) ? twig : expandTree(domState, twig);
			runSimulation(domState, leaf);
			backpropagate(leaf, domState);
			updateTD(domain, domState);
			feedback.heartbeat(iterations, start_at);
			
			if (listener != null && listener.isStopRequested())
				break;

			iterations++;
		}
		catch (Exception e)
		{
			throw new Exception("Error at iteration "+iterations, e);
		}
		
		final double seconds = (double)(System.currentTimeMillis() - start_at)/1000.0;
		NodeHelper.fillStats(domain, rootNode, stats, iterations, seconds);
		
		Node bestMove = rootChoice(domain);			
		feedback.notifyEnd(bestMove, iterations, start_at);
		return bestMove;		
	}
	
	protected void updateTD(Domain domain, Domain finalState)
	{
		// Example: lambda 0.9, stored value 2.0 and a final score of 1.0 for that mover give 2.0 ×
		// 0.9 + 1.0 = 2.8; a hash seen for the first time stores just the score.
		for (int hi = 0; hi < hindex; hi++)
		{
			final Long hash = history[hi];
			final Double d = tdMap.get(hash);
			double value = d == null ? 0.0 : d; 
			value *= lambda;
			// Scored from the point of view of the player who made that move, as recorded in
			// owners.
			value += finalState.mcScore(owners[hi]);
			tdMap.put(hash, value);
		}
	}
	
	private Node descendTree(final Domain domState, final Node node)
	{		
		// Terminal state is tested first, so the descent stops there even if every child has been
		// visited.
		SimpleNode current = (SimpleNode)node;		
		while (!domState.isTerminal() && current.allVisited())
		{
			// Null means every child slot is empty, which ends the descent at the current node.
			final Node next = UCBChoice(current);
			if (next == null)
				return current;
			
			current = (SimpleNode)next;
			owners[hindex] = domState.getOwner();
			domState.applyNthAction(current.n());
			history[hindex++] = domState.lastHashDelta();
		}
		
		return current;
	}

	protected Node UCBChoice(final Node node)
	{
		final int childCount = node.numActions();
		// With a single action its child is returned unscored.
		if (childCount == 1)
			return node.nthChild(0);
		
		Node best_choice = null;
		float best_value = Float.NEGATIVE_INFINITY;
		final float exploreMultiplier = FastMaths.intRootLog(node.visits()) * expConst;	// move constant expression outside loop
		for(int i = 0; i < childCount; i++)
		{
			final Node ptr = node.nthChild(i);
			// Empty child slots are skipped rather than scored.
			if (ptr != null)
			{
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
		}
		return best_choice;
	}
	
	protected Node expandTree(final Domain domState, Node node)
	{
		if (domState.isTerminal())
			return node;
		
		// prefer the unexpanded action with the best learned TD value
		int moveIndex = -1;
		double bestScore = Double.NEGATIVE_INFINITY;		
		for (int i = 0; i < domState.numActions(); i++)
		{
			if (node.nthChild(i) == null)
			{
				final Long hash = domState.relativeActionHash(i);
				final Double d = tdMap.get(hash);
				if (d != null && d > bestScore)
				{
					moveIndex = i;
					bestScore = d;
				}
			}
		}
		
		// When no unexpanded action has a learned value, the choice falls back to newChildIndex.
		if (moveIndex < 0)
			moveIndex = node.newChildIndex();
				
		// Read before the action is applied, so the child is owned by the player who made the
		// move.
		final int childOwner = domState.getOwner();

		applyAction(domState, moveIndex);	// updates the domState
		
		final Node child = newNode(childOwner, node, moveIndex, domState.numActions(), domState);
		node.addChild(child);
		return child;
	}
	
	@Override
	public String toString()
	{
		// For example, the default lambda prints as "(λ=0.90)".
		return displayName()+"(\u03bb="+Definitions.twodp.format(lambda)+")";
	}
	
	@Override
	public EnumSet<SearchTypes> searchTypes() { return EnumSet.of(SearchTypes.MONTE_CARLO, SearchTypes.LEARNING, SearchTypes.TREE, SearchTypes.EXPERIMENTAL); }

	@Override
	public boolean isCompatible(final Domain game)
	{
		// Learned values are keyed by move hashes, so only domains with Zobrist hashing are
		// accepted.
		return game.supportsZobristHashing();
	}
	
}
