package search;

import aiai.core.domain.Domain;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.ReflectionHelper;
import aiai.core.utility.json.JSONUtilities;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import search.book.Book;
import search.hash.GraveEntry;
import search.hash.GraveEntry.ANode;
import search.hash.HashTable;
import search.node.Node;
import search.node.SimpleNode;
import search.util.Feedback;
import search.util.NodeHelper;
import search.util.NodeSorters;

/**
 * Generalized Rapid Action Value Estimation: a UCT-like tree over a transposition table, where a
 * move's mean is blended with its all-moves-as-first (AMAF) mean, taken from the closest ancestor
 * with more than ref playouts. The blend leans on AMAF while a move has few playouts of its own.
 * Moves are told apart by the change they make to the position hash.
 */
@ClassDescription(desc = "GRAVE: Monte Carlo tree search blending each move's results with all-moves-as-first statistics from a well-visited ancestor.")
public class GRAVE extends BaseSearch
{
	/**
	 * Caps the recorded path and moves. Moves past the cap are still played but not recorded.
	 */
	private static final int MAX_HISTORY = 1000;

	/** Playouts an ancestor needs before its AMAF statistics are used. */
	private int ref = 50;
	/** Bias of the AMAF weight; smaller trusts AMAF for longer. */
	private double bias = 1e-5;
	private int tableSize = 20;
	/** Playouts longer than this stop and are scored by the domain; negative means no limit. */
	private int maxPlayoutLength = 200;

	private HashTable table;
	private SimpleNode rootNode;
	private Feedback feedback;
	private WorkerListener listener;

	/** This iteration's tree steps (entry, move) and all moves made with their movers. */
	private final GraveEntry[] pathEntries = new GraveEntry[MAX_HISTORY];
	private final long[] pathMoves = new long[MAX_HISTORY];
	private int pathLength;
	/** Path steps that made a move; a last step beyond them is the new position reached. */
	private int treeSteps;
	private final long[] moves = new long[MAX_HISTORY];
	private final int[] movers = new int[MAX_HISTORY];
	private int moveCount;

	@Override
	void resetSearch(Domain domain)
	{
		table = new HashTable(GraveEntry.class, tableSize);
		rootNode = new SimpleNode(domain.getOwner(), null, 0, domain.numActions());
		isSearchValid = false;
		domain.prepareForSearch();
	}

	@Override
	protected String continueSearch(WorkerListener searchListener, Domain newDomain, Book endings) throws Exception
	{
		// Works on a copy, so the caller's domain is never changed.
		final Domain domain = newDomain.deepCopy();
		final int n = domain.numActions();
		feedback = new Feedback(searchListener, domain, rootNode, searchMaxIterations, searchMaxSeconds, getClass().getSimpleName());
		listener = searchListener;
		isSearchValid = true;

		if (n == 1 && allowShortcuts)
			return singleActionChoice(domain);

		final long start_at = System.currentTimeMillis();
		// Either budget is unlimited only when negative. A zero iteration budget runs no
		// iterations. For example, 1.5 seconds stops 1500 ms after the start.
		final long stop_at = start_at + (long)(searchMaxSeconds * 1000.0);
		stats.clear();
		feedback.notifyStart();

		int iterations = 0;
		while ((searchMaxIterations < 0 || iterations < searchMaxIterations) && (searchMaxSeconds < 0 || System.currentTimeMillis() <= stop_at))
		{
			// Each iteration plays on its own copy of the root position.
			final Domain domState = domain.deepCopy();
			domState.reify();
			try
			{
				iterate(domState);
			}
			catch (Exception e)
			{
				// In quiet mode a failed iteration is skipped but still counted.
				if (!quietMode)
					throw new Exception("Error at iteration " + iterations + " state: " + ReflectionHelper.dumpDomain(domState), e);
			}
			iterations++;
			// Refreshes the root node every 256 iterations so feedback sees current statistics.
			if ((iterations & 255) == 0)
				updateRoot(domain);
			feedback.heartbeat(iterations, start_at);
			if (listener != null && listener.isStopRequested())
				break;
		}

		updateRoot(domain);
		final double seconds = (System.currentTimeMillis() - start_at) / 1000.0;
		NodeHelper.fillStats(domain, rootNode, stats, iterations, seconds);
		final Node[] options = NodeSorters.sort(rootNode, domain, rootSelectionMode);
		stats.put("SortedNodeList", options);
		final Node bestMove = (options == null) ? null : options[0];
		// With no sorted options, a random legal move is returned and the search is marked
		// invalid.
		if (bestMove == null)
		{
			isSearchValid = false;
			return domain.actionDescription(ThreadLocalRandom.current().nextInt(n));
		}
		feedback.notifyEnd(bestMove, iterations, start_at);
		return domain.actionDescription(bestMove.n());
	}

	/** One descent, playout and update. */
	private void iterate(Domain domState)
	{
		pathLength = 0;
		moveCount = 0;

		// Descend while the positions have been visited; the first new position ends the descent.
		GraveEntry entry = entryFor(domState);
		// tref starts at the root and moves to the deepest visited entry with more than ref
		// playouts. The entry being chosen from can be its own tref.
		GraveEntry tref = entry;
		while (!domState.isTerminal() && entry.playouts > 0 && pathLength < MAX_HISTORY)
		{
			if (entry.playouts > ref)
				tref = entry;
			final int mv = choose(domState, entry, tref);
			pathEntries[pathLength] = entry;
			// The move's key is taken before the move is played.
			pathMoves[pathLength++] = domState.relativeActionHash(mv);
			play(domState, mv);
			entry = entryFor(domState);
		}
		treeSteps = pathLength;
		if (!domState.isTerminal() && pathLength < MAX_HISTORY)
		{
			// The new position is updated with the playout's result too, but has no move of its own.
			pathEntries[pathLength++] = entry;
		}

		int steps = 0;
		// At most maxPlayoutLength random moves are made, for example 200; a limit of 0 makes
		// none.
		while (!domState.isTerminal() && (maxPlayoutLength < 0 || steps++ < maxPlayoutLength))
			play(domState, ThreadLocalRandom.current().nextInt(domState.numActions()));
		domState.evaluate();

		update(domState);
	}

	private GraveEntry entryFor(Domain domState)
	{
		final GraveEntry entry = (GraveEntry) table.getOrCreate(domState.hash());
		// The owner is the player to move when the position is first reached and never changes
		// afterwards.
		if (entry.playouts == 0)
			entry.owner = domState.getOwner();
		return entry;
	}

	private void play(Domain domState, int mv)
	{
		final int mover = domState.getOwner();
		domState.applyNthAction(mv);
		if (moveCount < MAX_HISTORY)
		{
			movers[moveCount] = mover;
			// AMAF keys are stored from lastHashDelta and looked up with relativeActionHash, so
			// the two must agree for the same move.
			moves[moveCount++] = domState.lastHashDelta();
		}
	}

	/**
	 * The move with the best blend (1-beta)*mean + beta*AMAF mean, where beta = p_amaf / (p_amaf +
	 * p + bias*p_amaf*p). A move with no results of its own scores its AMAF mean, or is tried first
	 * if it has none either.
	 */
	private int choose(Domain domState, GraveEntry entry, GraveEntry tref)
	{
		final int numActions = domState.numActions();
		int best = -1;
		double bestValue = Double.NEGATIVE_INFINITY;
		// Only a strictly greater value replaces the best, so the random start breaks ties at
		// random.
		final int start = ThreadLocalRandom.current().nextInt(numActions);
		for (int i = 0; i < numActions; i++)
		{
			final int mv = (start + i) % numActions;
			final long key = domState.relativeActionHash(mv);
			final ANode child = entry.children.get(key);
			final ANode amaf = tref.AMAMF.get(key);
			final int p = (child == null) ? 0 : child.playouts;
			final int pAmaf = (amaf == null) ? 0 : amaf.playouts;

			double value;
			if (p == 0 && pAmaf == 0)
				value = Double.MAX_VALUE;
			else
			{
				final double mean = (p == 0) ? 0.0 : child.sum / p;
				final double amafMean = (pAmaf == 0) ? 0.0 : amaf.sum / pAmaf;
				// For example, pAmaf=100, p=10 and bias=1e-5 give 100/110.01, about 0.909. With no
				// AMAF results, only the move's own mean counts.
				final double beta = (pAmaf == 0) ? 0.0 : pAmaf / (pAmaf + p + bias * pAmaf * p);
				value = (1.0 - beta) * mean + beta * amafMean;
			}
			if (value > bestValue)
			{
				bestValue = value;
				best = mv;
			}
		}
		return best;
	}

	/**
	 * Adds the result to every position of the path (for its player to move) and to the move made
	 * there, and to the AMAF statistics of every move that player made from there on, each once.
	 */
	private void update(Domain endState)
	{
		final Set<Long> seen = new HashSet<>();
		for (int k = 0; k < pathLength; k++)
		{
			final GraveEntry entry = pathEntries[k];
			// Each position scores the result for its own player to move.
			final double result = endState.mcScore(entry.owner);
			entry.playouts++;
			entry.sum += result;
			if (k < treeSteps)
			{
				final ANode child = entry.getOrCreateChild(pathMoves[k]);
				child.playouts++;
				child.sum += result;
			}

			seen.clear();
			// Move j is the move made at path step j, so the moves from k on are those played from
			// this position onwards.
			for (int j = k; j < moveCount; j++)
			{
				// Only the entry owner's moves count, and each distinct move counts once per
				// playout.
				if (movers[j] == entry.owner && seen.add(moves[j]))
				{
					final ANode amaf = entry.getOrCreateAMAMF(moves[j]);
					amaf.playouts++;
					amaf.sum += result;
				}
			}
		}
	}

	/** Copies the root position's move statistics into the root node's children. */
	private void updateRoot(Domain domain)
	{
		// getNoCreate adds no entry when the root has not been reached yet.
		final GraveEntry entry = (GraveEntry) table.getNoCreate(domain.hash());
		if (entry == null)
			return;
		rootNode.init(entry.playouts, (int) Math.round(entry.sum));
		for (int i = 0; i < domain.numActions(); i++)
		{
			final ANode stats = entry.children.get(domain.relativeActionHash(i));
			if (stats == null)
				continue;
			SimpleNode child = (SimpleNode) rootNode.nthChild(i);
			if (child == null)
			{
				// Root children are made the first time a move has statistics.
				child = new SimpleNode(domain.getOwner(), rootNode, i, 0);
				rootNode.addChild(child);
			}
			child.init(stats.playouts, (int) Math.round(stats.sum));
		}
	}

	private String singleActionChoice(Domain domain)
	{
		if (!quietMode)
			System.out.println("Move " + domain.historyCount() + ": returning only legal move, " + domain.actionDescription(0));
		rootNode.addChild(new SimpleNode(domain.getOwner(), rootNode, 0, 1));
		stats.clear();
		stats.put("SortedNodeList", rootNode.children());
		NodeHelper.fillStats(domain, rootNode, stats, 1, 0.0);
		return domain.actionDescription(0);
	}

	@Override
	public void init(Map<String, Object> params)
	{
		super.init(params);
		final Map<String, Object> defaults = defaults();
		ref = JSONUtilities.findInt(params, "ref", defaults);
		bias = JSONUtilities.findDouble(params, "bias", defaults);
		tableSize = JSONUtilities.findInt(params, "hashTableSize", defaults);
		maxPlayoutLength = JSONUtilities.findInt(params, "playoutMoveLimit", defaults);
	}

	@Override
	public Map<String, Object> defaults()
	{
		final Map<String, Object> defaults = super.defaults();
		defaults.put("ref", ref);
		defaults.put("bias", bias);
		defaults.put("hashTableSize", tableSize);
		defaults.put("playoutMoveLimit", maxPlayoutLength);
		return defaults;
	}

	@Override
	public Node rootNode()
	{
		return rootNode;
	}

	@Override
	public EnumSet<SearchTypes> searchTypes()
	{
		return EnumSet.of(SearchTypes.MONTE_CARLO, SearchTypes.TREE, SearchTypes.HASHING, SearchTypes.EXPERIMENTAL);
	}

	@Override
	public boolean isCompatible(Domain game)
	{
		return game.supportsZobristHashing();
	}
}
