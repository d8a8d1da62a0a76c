/*
 * Runs Monte Carlo tree search without linked tree nodes: statistics live in a map keyed by
 * position hash, so transposed positions share one entry. Each iteration copies the position,
 * descends by UCT while the current position's actions are all expanded, expands one unexplored
 * action, evaluates the end state and adds its score to every hash on the recorded path. That path
 * is kept in two fixed arrays shared by the four steps. When time or iterations run out, the root
 * action whose child entry has the best mean is returned.
 */
package search;

import aiai.core.domain.Domain;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import search.book.Book;
import search.node.SimpleNode;
import search.util.Feedback;
import search.util.NodeHelper;

@ClassDescription(desc = "Treeless MCTS.")
public class MCTTS implements Search
{
	private static final int MAX_TREE_DEPTH = 100;
	
	/**
	 * Per-hash statistics: mean is sum/visits, refreshed on each backpropagation; childrenVisited
	 * counts actions expanded from this position and is set to Integer.MAX_VALUE once none remain.
	 */
	static class Node
	{
		public int sum;
		public int visits;
		public double mean;
		public int childrenVisited;
	}
	
	private final Map<Long, Node> transpositions = new HashMap<>();
	/**
	 * Arrays hold one iteration's path of at most MAX_TREE_DEPTH positions; descent and
	 * expansion stop at that depth.
	 */
	private final long[] hashHistory = new long[MAX_TREE_DEPTH];
	/**
	 * owners[d] is the player to move before the step that reached hashHistory[d]; slot 0 holds
	 * the root's own owner and hash.
	 */
	private final int[] owners = new int[MAX_TREE_DEPTH];
	private int depthCount = 0;
	
	private float expConst;
	private int searchMaxIterations;
	private double searchMaxSeconds;
	private boolean quietMode = false;
	private boolean allowShortcuts = false;
	private Map<String, Object> stats = new HashMap<>();
	private SimpleNode rootNode;
	private Feedback feedback;
	WorkerListener listener;
	
	@Override
	public String search(final WorkerListener searchListener, final Domain newDomain, final Book endings)
	{
		final Domain game = newDomain.deepCopy();
		final int n = game.numActions();
		rootNode = newNode(game.getOwner(), null, 0, n, game);
		game.prepareForSearch();
		// Clearing the map means no statistics carry over from an earlier search.
		transpositions.clear();
		feedback = new Feedback(searchListener, game, rootNode, searchMaxIterations, searchMaxSeconds, this.getClass().getSimpleName());
		listener = searchListener;
		
		// With one legal action and shortcutMode on, no iterations run and stats are filled as for
		// a single iteration.
		if (n==1 && allowShortcuts)
			return singleActionChoice(game);
		
		feedback.notifyStart();
		
		final long startTime = System.currentTimeMillis();
		final long endTime = startTime + (long) (searchMaxSeconds*1000);
		
		stats.clear();
		
		int iterations = 0;
		while(   (searchMaxIterations < 0 || iterations < searchMaxIterations) &&
				 (searchMaxSeconds < 0 || System.currentTimeMillis() <= endTime) )
		{
			Searchable state = game.deepCopy();
			state.reify();
			depthCount = 0;
			owners[depthCount] = state.getOwner();
			hashHistory[depthCount++] = state.hash();
			
			descendTree(state);
			expandTree(state);
			runSimulation(state);
			backpropagate(state);
			iterations++;

			// Every 64 iterations the listener gets the milliseconds left until the time limit,
			// which is negative once past it.
			if ((iterations & 63) == 0 && listener!=null)
			{
				listener.reportProgress((int) (endTime - System.currentTimeMillis()));
			}

			if (listener!=null && listener.isStopRequested())
				break;
		}
		
		int bestMove = -1;
		double bestVal = Double.NEGATIVE_INFINITY;
		for (int i=0; i<n; i++)
		{
			// Root children are found by XOR-ing the root hash with each action's relative hash;
			// these keys match the entries backpropagation writes only when that XOR equals the
			// hash the domain reports after the action.
			final Node node = getOrCreateNode(game.hash() ^ game.relativeActionHash(i));
			if (node!= null && node.visits!=0)
			{
				final double value = node.sum / (double) node.visits;
				if (value > bestVal)
				{
					bestVal = value;
					bestMove = i;
				}
				else if (value == bestVal)
				{
					// On an equal mean a later action replaces the current best with probability
					// 1/n; with n = 4, each tie has a one-in-four chance to switch.
					if (ThreadLocalRandom.current().nextInt(n)==0)
						bestMove = i;
				}
			}
		}
		
		NodeHelper.fillStats(game, rootNode, stats, iterations, (System.currentTimeMillis()-startTime)/1000.0);
		
		return game.actionDescription(bestMove);
	}


	/**
	 * Every lookup inserts an empty entry when the hash is absent, so merely reading statistics
	 * also grows the map.
	 */
	private Node getOrCreateNode(long hash)
	{
		Long hashKey = hash;
		Node node = transpositions.get(hashKey);
		if (node == null)
		{
			node = new Node();
			transpositions.put(hashKey, node);
		}
		return node;
	}
	
	private void descendTree(Searchable state)
	{
		Node current = getOrCreateNode(state.hash());
		// Descent continues only while the current position has all its actions expanded, the path
		// has room and the game is not over; expansion then takes over from wherever it stopped.
		while (depthCount < MAX_TREE_DEPTH && current.childrenVisited >= state.numActions() && !state.isTerminal())
		{
			final int next = UCBChoice(state);
			if (next == -1)
				return;
			applyAction(state, next);
			
			current = getOrCreateNode(state.hash());
		}
	}
	
	private void applyAction(Searchable state, int next)
	{
		// The owner is read before the action and the hash after it, pairing each path entry with
		// the player who chose the move into it.
		owners[depthCount] = state.getOwner();
		state.applyNthAction(next);
		hashHistory[depthCount++] = state.hash();
	}
	
	private void expandTree(Searchable state)
	{
		// The depth check keeps applyAction from writing past the end of the path arrays; a
		// terminal position is evaluated as it stands.
		if (state.isTerminal() || depthCount >= MAX_TREE_DEPTH)
			return;
		int moveIndex = getNewChild(state);
		if (moveIndex == -1)
			return;
		applyAction(state, moveIndex);
	}
	
	private final int getNewChild(Searchable state)
	{
		final int numActions = state.numActions();
		
		// Scanning starts at a random action and wraps around, so unexplored actions are taken in
		// no fixed order; expandTree calls this only for non-terminal positions.
		final int start = ThreadLocalRandom.current().nextInt(numActions);
		int idx = start;
		Long key = state.hash() ^ state.relativeActionHash(idx);
		while (transpositions.containsKey(key))
		{
			if (++idx >= numActions)
				idx = 0;
			// Returning to the start means every action's child key is already in the map;
			// MAX_VALUE makes descendTree treat this position as fully expanded from then on.
			if (idx==start)
			{
				//There are no new children available because we've explored them all...
				getOrCreateNode(state.hash()).childrenVisited = Integer.MAX_VALUE;
				return -1;
			}
			
			key = state.hash() ^ state.relativeActionHash(idx);
		}
		
		getOrCreateNode(state.hash()).childrenVisited++;
		return idx;
	}
	
	private static final void runSimulation(final Searchable state)
	{
		state.evaluate();
	}
	
	/**
	 * Backpropagate the results of a tree expansion.
	 * <p>
	 * Every node on the visited path gets one more visit and the end
	 * state's score from the point of view of the player to move there.
	 */
	private void backpropagate(final Searchable endState)
	{
		
		for (int hidx=0; hidx<depthCount; hidx++)
		{
			final Node node = getOrCreateNode(hashHistory[hidx]);
			node.visits++;
			// Because of how applyAction fills owners, each entry scores the end state for the
			// player who moved into it (the root for its own owner), the value UCBChoice maximizes
			// at the parent.
			node.sum += endState.mcScore(owners[hidx]);
			node.mean = node.sum / (double)node.visits;
		}

	}
	
	/**
	 * Return the index of the best action from this state, following the UCT principle.
	 * The UCT value is determined by adding the exploration term to the
	 * child's mean score.
	 */
	private final int UCBChoice(final Searchable state)
	{
		final int childCount = state.numActions();
		// A single action is returned at once, without reading or creating any statistics.
		if (childCount == 1) return 0;

		final Node parent = getOrCreateNode(state.hash());
		// The multiplier depends only on the parent's visit count, so it is computed once and
		// scaled per child by FastMaths.intRootRecip of that child's visits.
		final float exploreMultiplier = FastMaths.intRootLog(parent.visits) * expConst;
		int best = -1;
		double bestVal = Double.NEGATIVE_INFINITY;

		// Moves come in the domain's recommended order for the root player; only a strictly higher
		// value replaces the best, so ties go to the earlier move. If no move is offered, -1 is
		// returned and descent stops.
		for (int mv : state.recommendedMoveOrder(owners[0], -1, -1, parent.visits)) 
		{
			final Node node = getOrCreateNode(state.hash() ^ state.relativeActionHash(mv));
			final double exploit = node.mean;
			final double explore = exploreMultiplier * FastMaths.intRootRecip(node.visits);
			final double value = exploit + explore;
			
			if (value > bestVal)
			{
				bestVal = value;
				best = mv;
			}
		}

		return best;
	}
	
	/** 
	 * Creates a node for the stats tree.
	 */
	private static SimpleNode newNode(final int owner, final SimpleNode parent, final int index, final int nChildren, final Domain state)
	{
		return new SimpleNode(owner, parent, index, nChildren);
	}
	
	private String singleActionChoice(final Domain domain)
	{
		if (!quietMode)
				System.out.println("Move " + domain.historyCount() + ": returning only legal move, " + domain.actionDescription(0));
		final SimpleNode child = newNode(domain.getOwner(), rootNode, 0, 1, domain);
		rootNode.addChild(child);
		stats.clear();
		stats.put("Iterations", 1);
		stats.put("Seconds", 0.0);
		stats.put("Its/sec", 0);
		stats.put("SortedNodeList", rootNode.children());
		NodeHelper.fillStats(domain, rootNode, stats, 1, 0.0);
		return domain.actionDescription(0);
	}

	@Override
	public SimpleNode rootNode()
	{
		return rootNode;
	}
	
	@Override
	public EnumSet<SearchTypes> searchTypes() 
	{
		return EnumSet.of(SearchTypes.MONTE_CARLO, SearchTypes.TREE, SearchTypes.EXPERIMENTAL);
	}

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
	

	@Override
	public void init(Map<String, Object> params)
	{
		Map<String, Object> defaults = defaults();
		quietMode = JSONUtilities.findBoolean(params, "quietMode", defaults);
		expConst = (float) JSONUtilities.findDouble(params, "explore", defaults);
		searchMaxIterations = JSONUtilities.findInt(params, "maxIterations", defaults);
		searchMaxSeconds = (float) JSONUtilities.findDouble(params, "maxSearchSecs", defaults);
		if (searchMaxIterations <= 0 && searchMaxSeconds <= 0.0)
			System.out.println("Search may not terminate!");
		allowShortcuts = JSONUtilities.findBoolean(params, "shortcutMode", defaults);
	}


	@Override
	public Map<String, Object> defaults()
	{
		Map<String, Object> defaults = new HashMap<>();
		defaults.put("explore", Math.sqrt(2));
		defaults.put("maxIterations", -1);
		defaults.put("maxSearchSecs", 1.0);
		defaults.put("quietMode", Boolean.FALSE);
		defaults.put("shortcutMode", Boolean.FALSE);
		defaults.put("rootSelection", "score");
		return defaults;
	}


	@Override
	public void ponder(WorkerListener searchListener, Domain domain, Book endings, search.node.Node lastRoot, String lastMove)
	{
		//do nothing.
	}
	
	@Override
	public boolean isCompatible(Domain game)
	{
		// Every statistic is keyed by position hash, so compatibility depends only on Zobrist
		// hashing support.
		return game.supportsZobristHashing();
	}
}
