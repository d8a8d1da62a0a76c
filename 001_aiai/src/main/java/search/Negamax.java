/*
 * Chooses a move by iterative-deepening alpha-beta in negamax form. In each pass, continueSearch
 * runs negamax from the root with a full window. negamax orders moves with order, recurses through
 * valueOfChild, and merges the Line of each move that raises alpha into its caller's Line. The
 * root's Line becomes pv once the pass completes. In the next pass, order reads pv to try its move
 * first at each depth, and pv.moves[0] names the chosen move. updateChild records root children's
 * values and windows in rootNode.
 */
package search;

import aiai.core.Definitions;
import aiai.core.domain.TurnType;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.json.JSONUtilities;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

import search.ab.Line;
import search.ab.TimeoutException;
import search.book.Book;
import search.node.AlphaBetaNode;
import search.node.Node;
import search.util.Formatting;
import search.util.NodeHelper;
import search.util.NodeSorters;

/**
 * Alpha-beta in negamax form: every position is valued for the player to move there, and a child's
 * value is negated when the turn passes to another player (kept when the same player moves again).
 * Chance turns take the weighted average of their outcomes. Passes deepen one ply at a time and try
 * the previous pass's principal variation first.
 */
@ClassDescription(desc = "Negamax \u03b1\u03b2: values every position for the player to move.")
public final class Negamax extends MinimaxBase
{
	private static final int BOUND = 1073741823;
	private static final int KNOWN = 1063741823;
	/**
	 * A win at depth d scores BOUND - d*PLY_COST, so faster wins score higher. Such a score
	 * exceeds KNOWN only for d below 100, and that ends deepening.
	 */
	private static final int PLY_COST = 100000;

	private boolean useGameOrder = true;

	private long startT;
	private long stopT;
	private long reportT = -1;
	private int searchDepth;
	private boolean depthLimited;
	/**
	 * The line from the last completed pass. It is null before the first pass and after
	 * resetSearch.
	 */
	private Line pv;

	@Override
	protected void resetSearch(MinimaxGame domain)
	{
		rootNode = new AlphaBetaNode(domain.getOwner(), null, 0, domain.numActions());
		activePlayer = domain.getOwner();
		iterations = 0;
		pv = null;
		isSearchValid = false;
		domain.prepareForSearch();
	}

	@Override
	protected String continueSearch(WorkerListener searchListener, MinimaxGame newDomain, Book endings) throws Exception
	{
		// Works on a copy, so moves applied during the search never touch the caller's game.
		final MinimaxGame domain = newDomain.deepCopy();
		listener = searchListener;
		isSearchValid = false;
		activePlayer = domain.getOwner();
		startT = System.currentTimeMillis();
		// With searchMaxSeconds at 0 or below, this deadline is never checked and only maxDepth
		// limits the search.
		stopT = startT + (long)(searchMaxSeconds * 1000);
		stats.clear();

		if (allowShortcuts && domain.numActions() == 1)
			return singleActionChoice(domain);
		if (listener != null)
			listener.startWork(1000);

		final AlphaBetaNode root = (AlphaBetaNode) rootNode;
		int completedDepth = 0;
		// A maxDepth of 0 or less leaves depth unlimited.
		for (searchDepth = 1; maxDepth <= 0 || searchDepth <= maxDepth; searchDepth++)
		{
			final long passStart = System.currentTimeMillis();
			try
			{
				depthLimited = false;
				final Line line = new Line(null);
				final int score = negamax(root, domain, 0, -BOUND, BOUND, line);
				// pv is replaced only after a full pass, so during the pass order reads the
				// previous pass's line. A timeout keeps the last completed line.
				pv = line;
				completedDepth = searchDepth;
				root.setValue(score, searchDepth, -BOUND, BOUND);
				root.setVisits(iterations);
				root.setPV(line.moves, searchDepth);
				report(score);

				// Deepening stops on a forced result, or when no leaf was cut off by depth.
				if (score > KNOWN || score < -KNOWN || !depthLimited)
					break;
				// The next pass is taken to last at least as long as this one. If that would pass
				// the deadline, the search stops now.
				final long passT = System.currentTimeMillis() - passStart;
				if (searchMaxSeconds > 0 && System.currentTimeMillis() + passT > stopT)
					break;
			}
			catch (TimeoutException t)
			{
				// The partial pass is dropped, and pv keeps the last completed pass's line.
				break;
			}
		}

		final double seconds = (System.currentTimeMillis() - startT) / 1000.0;
		// With no completed pass, an empty line, or no recorded child for the first move, a random
		// legal move is returned.
		final Node bestNode = (pv != null && pv.moves.length > 0) ? root.nthChild(pv.moves[0]) : null;
		if (bestNode == null)
		{
			Formatting.debugDomain(domain);
			return domain.actionDescription(rand.nextInt(domain.numActions()));
		}

		NodeHelper.fillStats(domain, root, stats, iterations, seconds);
		stats.put("SortedNodeList", NodeSorters.abSort(root, bestNode, domain.getOwner()));
		stats.put("Depth", completedDepth);
		stats.put("PV", pv.moves);
		stats.put("searchScore", root.value);
		isSearchValid = true;

		// n() gives the index of the chosen root move.
		final String bestMoveLabel = domain.actionDescription(bestNode.n());
		if (listener != null)
			listener.endWork("Selected move " + bestMoveLabel + ", depth=" + completedDepth + ", "
					+ Definitions.nodp.format(iterations / Math.max(0.001, seconds)) + "its/s");
		return bestMoveLabel;
	}

	/**
	 * @param parent the root node when searching the root, so its children record their values;
	 *               null below the root
	 * @return the value of the state for the player to move there
	 */
	private int negamax(AlphaBetaNode parent, MinimaxGame state, int depth, int alpha, int beta, Line line) throws TimeoutException
	{
		// Checked at every node. The exception unwinds the whole pass back to continueSearch.
		if ((searchMaxSeconds > 0 && System.currentTimeMillis() > stopT) || (listener != null && listener.isStopRequested()))
			throw new TimeoutException();

		final int owner = state.getOwner();
		if (state.isTerminal())
			return terminalFor(state, owner, depth);
		final int n = state.numActions();
		if (depth >= searchDepth || n == 0)
		{
			depthLimited = true;
			// A non-terminal position with no moves is also valued heuristically.
			return heuristicFor(state, owner);
		}

		if (state.getTurnType() == TurnType.RANDOM)
		{
			// Each outcome is searched with the full window, since the average needs exact values.
			final double[] weights = state.randomActionWeights();
			double combined = 0.0;
			double total = 0.0;
			for (int mv = 0; mv < n; mv++)
			{
				if (weights[mv] <= 0)
					continue;
				final MinimaxGame next = state.deepCopy();
				next.applyNthAction(mv);
				// Each outcome gets its own Line, which is never merged, since an average has no
				// single best line.
				combined += weights[mv] * valueOfChild(owner, next, depth, -BOUND, BOUND, new Line(mv, next.hash(), next.hash() ^ state.hash()));
				total += weights[mv];
			}
			// With weights 1 and 3 and values 10 and -2, the average is (10 - 6) / 4 = 1. With no
			// positive weight, the heuristic is used.
			return total > 0 ? (int) Math.round(combined / total) : heuristicFor(state, owner);
		}

		// Starts below every value, so the first move searched always sets best.
		int best = -BOUND - 1;
		int a = alpha;
		for (int mv : order(state, depth))
		{
			final MinimaxGame next = state.deepCopy();
			next.applyNthAction(mv);
			// Merged into the caller's line only if this move raises alpha.
			final Line myLine = new Line(mv, next.hash(), next.hash() ^ state.hash());
			final int its = iterations;
			// The alpha this move was searched with. updateChild uses it so the root child records
			// whether its value is exact or a bound.
			final int windowMin = a;
			final int v = valueOfChild(owner, next, depth, a, beta, myLine);

			if (parent != null)
				updateChild(parent, owner, next, mv, iterations - its, v, windowMin, beta);

			if (v > best)
				best = v;
			if (v > a)
			{
				a = v;
				// The line of the move that raised alpha most recently is merged into this
				// position's line, so the root's line follows the best moves found.
				line.merge(myLine);
			}
			// Once a reaches beta, the caller will not choose this position, so the remaining
			// moves are skipped.
			if (a >= beta)
				break;
		}
		// best is still below -BOUND only when order supplied no move.
		return (best < -BOUND) ? heuristicFor(state, owner) : best;
	}

	/** @return the value of the child for owner, searched with owner's window [alpha, beta]. */
	private int valueOfChild(int owner, MinimaxGame next, int depth, int alpha, int beta, Line line) throws TimeoutException
	{
		// When the same player moves again, the value and window pass through unchanged. Otherwise
		// the window is negated and swapped and the result negated. For example, (-2,5) becomes
		// (-5,2), and a child value of 3 returns as -3.
		if (next.getOwner() == owner)
			return negamax(null, next, depth + 1, alpha, beta, line);
		return -negamax(null, next, depth + 1, -beta, -alpha, line);
	}

	/** Moves in the game's order, with the previous pass's move at this ply first. */
	private int[] order(MinimaxGame state, int depth)
	{
		final int n = state.numActions();
		int[] order = useGameOrder ? state.recommendedMoveOrder(activePlayer, searchDepth, depth, -1) : null;
		if (order == null)
		{
			order = new int[n];
			for (int i = 0; i < n; i++)
				order[i] = i;
		}
		// The match compares each move's relative action hash with pv.dhashes at this depth. It
		// applies at any node of this depth with a matching move, not only on the line itself.
		if (pv != null && depth < pv.moves.length)
		{
			for (int i = 0; i < order.length; i++)
			{
				if (state.relativeActionHash(order[i]) == pv.dhashes[depth])
				{
					// The array is cloned before the shift, so the order the game returned is not
					// rearranged. Entries before i move right by one and the match goes to the
					// front: [4,7,2] with a match at i = 2 becomes [2,4,7].
					order = order.clone();
					final int mv = order[i];
					System.arraycopy(order, 0, order, 1, i);
					order[0] = mv;
					break;
				}
			}
		}
		return order;
	}

	private int terminalFor(MinimaxGame state, int player, int depth)
	{
		iterations++;
		// An mcScore of 1 is a win for the player, -1 a loss, and anything else scores 0.
		switch (state.mcScore(player))
		{
			case 1:
				return BOUND - depth * PLY_COST;
			case -1:
				return -BOUND + depth * PLY_COST;
			default:
				return 0;
		}
	}

	/** The player's heuristic minus every other player's. */
	private int heuristicFor(MinimaxGame state, int player)
	{
		// iterations counts each leaf valued here or in terminalFor.
		iterations++;
		final int[] scores = state.calcHeuristics();
		int score = 0;
		// Index 0 is skipped. For player 2 with scores [x, 3, 9], the value is 9 - 3 = 6.
		for (int p = 1; p < scores.length; p++)
			score += (p == player) ? scores[p] : -scores[p];
		return score;
	}

	private void updateChild(AlphaBetaNode parent, int owner, MinimaxGame state, int idx, int its, int score, int minV, int maxV)
	{
		// Creates the root child on first use. Its value is stored with the window it was searched
		// under, and its visits add up across passes.
		AlphaBetaNode child = parent.nthChild(idx);
		if (child == null)
		{
			child = new AlphaBetaNode(owner, parent, idx, state.numActions());
			parent.addChild(child);
		}
		child.setValue(score, searchDepth, minV, maxV);
		child.setVisits(child.visits() + its);
	}

	private void report(int score)
	{
		// Reports are held back until REPORT_INTERVAL has passed since the last one.
		if (listener == null || (reportT != -1 && System.currentTimeMillis() - reportT < REPORT_INTERVAL))
			return;
		reportT = System.currentTimeMillis();
		listener.reportProgress("its=" + Formatting.itsDescription(iterations) + ", score=" + Formatting.abValueDescription(score)
				+ ", ply=" + searchDepth, Arrays.copyOf(pv.moves, pv.moves.length), pv.moves.length);
		if (searchMaxSeconds > 0)
			listener.reportProgress((int)((System.currentTimeMillis() - startT) / searchMaxSeconds));
	}

	private String singleActionChoice(MinimaxGame domain)
	{
		if (!quietMode)
			System.out.println("Move " + domain.historyCount() + ": returning only legal move, " + domain.actionDescription(0));
		rootNode.addChild(new AlphaBetaNode(activePlayer, rootNode, 0, 1));
		NodeHelper.fillStats(domain, rootNode, stats, 1, 0);
		stats.put("SortedNodeList", rootNode.children());
		isSearchValid = true;
		return domain.actionDescription(0);
	}

	@Override
	public void init(Map<String, Object> params)
	{
		super.init(params);
		// A missing key falls back on defaults(), which holds the current setting.
		useGameOrder = JSONUtilities.findBoolean(params, "useGameOrder", defaults());
	}

	@Override
	public Map<String, Object> defaults()
	{
		final Map<String, Object> defaults = super.defaults();
		defaults.put("useGameOrder", useGameOrder);
		return defaults;
	}

	@Override
	public Node rootNode()
	{
		return rootNode;
	}

	@Override
	public Map<String, Object> stats()
	{
		return stats;
	}

	@Override
	public EnumSet<SearchTypes> searchTypes()
	{
		return EnumSet.of(SearchTypes.HEURISTIC, SearchTypes.TREE, SearchTypes.BASIC, SearchTypes.RANDOM_AWARE);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("Negamax\u03b1\u03b2 + ").append(useGameOrder ? "o" : "").append(" (");
		if (maxDepth > 0)
			sb.append("depth=").append(maxDepth);
		if (searchMaxSeconds > 0)
		{
			if (maxDepth > 0)
				sb.append(", ");
			sb.append("t=").append(Definitions.twodp.format(searchMaxSeconds)).append("s");
		}
		return sb.append(")").toString();
	}
}
