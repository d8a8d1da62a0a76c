/*
 * Chooses a move by iterative deepening, valuing each depth with MTD(f). mtdf calls search again
 * and again with a one-wide window, tightening a lower and an upper bound until they meet. search
 * is negamax alpha-beta. It reads and writes bounds, best moves, killers and cached heuristics in
 * positionTable, and cutoff counts and counter moves in moveTable. Both tables are built only in
 * resetSearch, so every pass and every null-window search reuses earlier results. Root children's
 * values go into rootNode, and rootBest carries the best root move back to continueSearch.
 * continueSearch relies on resetSearch having built rootNode and both tables.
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

import search.ab.TimeoutException;
import search.book.Book;
import search.hash.ABMoveHashEntry;
import search.hash.ABPosHashEntry;
import search.hash.HashTable;
import search.node.AlphaBetaNode;
import search.node.Node;
import search.util.Formatting;
import search.util.NodeHelper;
import search.util.NodeSorters;

/**
 * MTD(f): each depth is settled by a series of null-window alpha-beta searches that close in on
 * the value from the previous depth's guess. The bounds each search proves are kept in the
 * position table, so later searches of the series skip what is already settled. Values are for the
 * player to move (negamax form); chance turns take the weighted average of their outcomes.
 */
@ClassDescription(desc = "MTD(f): null-window \u03b1\u03b2 searches converging on the value, with a transposition table.")
public final class MTDf extends MinimaxBase
{
	/**
	 * No value is larger than this in magnitude, so a window of -BOUND-1 to BOUND+1 lies outside
	 * every value.
	 */
	private static final int BOUND = 1073741823;
	/**
	 * Values beyond plus or minus KNOWN count as forced results. A win at depth d scores BOUND -
	 * d*PLY_COST, which exceeds KNOWN only for d below 100, since (BOUND-KNOWN)/PLY_COST is 100.
	 */
	private static final int KNOWN = 1063741823;
	/**
	 * Each ply to a terminal position lowers a win and raises a loss by this amount, so faster
	 * wins and slower losses score better. A win at depth 2 scores BOUND-200000, which is above a
	 * win at depth 4.
	 */
	private static final int PLY_COST = 100000;
	private static final int MOVE_TABLE_SIZE = 16;

	/**
	 * Search options. Each can be set in init and is shown as one letter by getFlags.
	 */
	private boolean useGameOrder = true;
	private boolean useQuiescence = true;
	private boolean failFast = true;
	private boolean useMoveCounters = false;
	private boolean useKillers = true;
	private boolean useBounds = true;
	private boolean useHistory = true;
	private int tableSize = 20;

	/**
	 * Kept from resetSearch to the next reset, so its bounds carry across depths and across the
	 * null-window searches of one depth.
	 */
	public HashTable positionTable;
	/**
	 * Keyed by relativeActionHash. Each entry counts cutoffs (histValue) and searches without a
	 * cutoff (butterflyValue), and stores the move that last refuted this one.
	 */
	public HashTable moveTable;

	private long startT;
	/**
	 * Deadline in milliseconds. It is only checked when searchMaxSeconds is positive.
	 */
	private long stopT;
	/**
	 * -1 until the first report, so the first report is never held back.
	 */
	private long reportT = -1;
	/**
	 * The depth limit of the current pass. It is also passed to every position-table read and
	 * write made during the pass.
	 */
	private int searchDepth;
	/**
	 * Set when search stopped at the depth limit or at a position with no moves. If a pass leaves
	 * it false, the tree was searched to its end and deeper passes cannot change the result.
	 */
	private boolean depthLimited;
	/** The move at the root that last proved a value above its window's lower edge. */
	private int rootBest;

	@Override
	protected void resetSearch(MinimaxGame domain)
	{
		rootNode = new AlphaBetaNode(domain.getOwner(), null, 0, domain.numActions());
		activePlayer = domain.getOwner();
		iterations = 0;
		positionTable = new HashTable(ABPosHashEntry.class, tableSize);
		moveTable = new HashTable(ABMoveHashEntry.class, MOVE_TABLE_SIZE);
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
		int bestMove = -1;
		int completedDepth = 0;
		// Each depth's MTD(f) starts from the previous depth's value; the first depth starts at 0.
		int guess = 0;
		// A maxDepth of 0 or less leaves depth unlimited.
		for (searchDepth = 1; maxDepth <= 0 || searchDepth <= maxDepth; searchDepth++)
		{
			final long passStart = System.currentTimeMillis();
			try
			{
				depthLimited = false;
				rootBest = -1;
				guess = mtdf(domain, guess);
				// rootBest stays -1 when no root move rose above its window's lower edge in this
				// pass. The previous pass's move is kept then.
				if (rootBest >= 0)
					bestMove = rootBest;
				completedDepth = searchDepth;
				// The root is given the full window, since mtdf returns the converged value rather
				// than a bound.
				root.setValue(guess, searchDepth, -BOUND, BOUND);
				root.setVisits(iterations);
				root.setPV(new int[] { bestMove }, searchDepth);
				report(guess, bestMove);

				// Deepening stops on a forced win or loss, or when no leaf was cut off by depth.
				if (guess > KNOWN || guess < -KNOWN || !depthLimited)
					break;
				// The next pass is taken to last at least as long as this one. If that would pass
				// the deadline, the search stops now instead of starting a pass that would time
				// out.
				final long passT = System.currentTimeMillis() - passStart;
				if (searchMaxSeconds > 0 && System.currentTimeMillis() + passT > stopT)
					break;
			}
			catch (TimeoutException t)
			{
				// The partial pass is dropped. bestMove, completedDepth and the root keep the last
				// completed pass's results.
				break;
			}
		}

		if (!quietMode)
			System.out.println("Position table stats: " + positionTable.report());

		final double seconds = (System.currentTimeMillis() - startT) / 1000.0;
		final Node bestNode = (bestMove >= 0) ? root.nthChild(bestMove) : null;
		// With no completed pass, or no recorded child for the chosen move, a random legal move is
		// returned.
		if (bestNode == null)
		{
			Formatting.debugDomain(domain);
			return domain.actionDescription(rand.nextInt(domain.numActions()));
		}

		NodeHelper.fillStats(domain, root, stats, iterations, seconds);
		stats.put("SortedNodeList", NodeSorters.abSort(root, bestNode, domain.getOwner()));
		stats.put("Depth", completedDepth);
		stats.put("searchScore", root.value);
		isSearchValid = true;

		final String bestMoveLabel = domain.actionDescription(bestMove);
		if (listener != null)
			listener.endWork("Selected move " + bestMoveLabel + ", depth=" + completedDepth + ", "
					+ Definitions.nodp.format(iterations / Math.max(0.001, seconds)) + "its/s");
		return bestMoveLabel;
	}

	/**
	 * Narrows [lower, upper] around the value with null-window searches, starting at the guess.
	 * A result below the window is an upper bound, one at or above it a lower bound.
	 */
	private int mtdf(MinimaxGame domain, int guess) throws TimeoutException
	{
		int g = guess;
		int lower = -BOUND;
		int upper = BOUND;
		while (lower < upper)
		{
			// When g equals lower, a window at g would sit on an already proven bound, so beta
			// moves up by one. With guess 0 the window is (-1,0). A result of 5 sets lower to 5.
			// Then g equals lower, so beta is 6; a result of 5 is below 6 and sets upper to 5. Now
			// lower equals upper, and the loop returns 5.
			final int beta = (g == lower) ? g + 1 : g;
			// Each null-window search gets a fresh copy of the root state. Passing rootNode makes
			// the root's children record their values.
			g = search((AlphaBetaNode) rootNode, domain.deepCopy(), 0, beta - 1, beta, null);
			if (g < beta)
				upper = g;
			else
				lower = g;
		}
		return g;
	}

	/**
	 * Alpha-beta with memory, in negamax form.
	 * @param parent   the root node when searching the root, so its children record their values
	 * @param lastMove the entry of the move that led here, for counter moves; null at the root
	 * @return the value for the player to move, exact inside (alpha, beta) and a bound outside
	 */
	private int search(AlphaBetaNode parent, MinimaxGame state, int depth, int alpha, int beta, ABMoveHashEntry lastMove) throws TimeoutException
	{
		// Checked at every node. The exception unwinds the whole pass back to continueSearch.
		if ((searchMaxSeconds > 0 && System.currentTimeMillis() > stopT) || (listener != null && listener.isStopRequested()))
			throw new TimeoutException();

		// The entry is created if it is missing, so the stores below always have a place.
		final ABPosHashEntry entry = (ABPosHashEntry) positionTable.getOrCreate(state.hash());
		// The root (depth 0) never uses a stored bound. Every root move is therefore searched
		// again, refreshing rootBest and the root's children.
		if (useBounds && depth > 0)
		{
			final int last = entry.checkLastVisit(searchDepth, depth, alpha, beta);
			// Integer.MIN_VALUE means the stored result cannot settle this window.
			if (last != Integer.MIN_VALUE)
				return last;
		}

		final int owner = state.getOwner();
		if (state.isTerminal())
			return entry.setHistory(searchDepth, depth, terminalFor(state, owner, depth), alpha, beta);
		final int n = state.numActions();
		if (depth >= searchDepth || n == 0)
		{
			depthLimited = true;
			return entry.setHistory(searchDepth, depth, heuristicFor(state, entry, depth), alpha, beta);
		}

		if (state.getTurnType() == TurnType.RANDOM)
		{
			// Each outcome is searched with the full window, so the average is exact.
			final double[] weights = state.randomActionWeights();
			double combined = 0.0;
			double total = 0.0;
			for (int mv = 0; mv < n; mv++)
			{
				if (weights[mv] <= 0)
					continue;
				final MinimaxGame next = state.deepCopy();
				next.applyNthAction(mv);
				combined += weights[mv] * valueOfChild(owner, next, depth, -BOUND, BOUND, null);
				total += weights[mv];
			}
			// If no outcome has a positive weight, the position is valued heuristically. With
			// weights 1 and 3 and values 10 and -2, the average is (10 - 6) / 4 = 1.
			final int v = total > 0 ? (int) Math.round(combined / total) : heuristicFor(state, entry, depth);
			// The window given is one wider than any value on each side, so the average is stored
			// as lying strictly inside it.
			return entry.setHistory(searchDepth, depth, v, -BOUND - 1, BOUND + 1);
		}

		// Starts below every value, so the first move searched always sets best and
		// entry.bestMove.
		int best = -BOUND - 1;
		int a = alpha;
		for (int mv : order(state, entry, lastMove, depth))
		{
			final long moveHash = state.relativeActionHash(mv);
			// This entry is only read or written under useHistory or useMoveCounters, so null is
			// fine when both are off.
			final ABMoveHashEntry moveEntry = (useHistory || useMoveCounters) ? (ABMoveHashEntry) moveTable.getOrCreate(moveHash) : null;
			final MinimaxGame next = state.deepCopy();
			next.applyNthAction(mv);
			final int its = iterations;
			// The alpha this move was searched with. updateChild uses it so the root child records
			// whether its value is exact or a bound.
			final int windowMin = a;
			final int v = valueOfChild(owner, next, depth, a, beta, moveEntry);

			if (parent != null)
				updateChild(parent, owner, next, mv, iterations - its, v, windowMin, beta);

			if (v > best)
			{
				best = v;
				// Stored even without a cutoff, so failFast tries this move first on the next
				// visit.
				entry.bestMove = mv;
			}
			if (v > a)
			{
				a = v;
				if (parent != null)
					rootBest = mv;
			}
			// On a cutoff, the move becomes this position's killer, its cutoff count rises, and it
			// is recorded as the reply to the move that led here.
			if (a >= beta)
			{
				entry.lastKiller = mv;
				if (useHistory)
					moveEntry.histValue++;
				if (lastMove != null)
					lastMove.counterMove = moveHash;
				break;
			}
			if (useHistory)
				moveEntry.butterflyValue++;
		}
		// best is still below -BOUND only when order supplied no move.
		if (best < -BOUND)
			best = heuristicFor(state, entry, depth);
		// Stored with the caller's alpha and beta, not the raised a, so the entry can tell an
		// exact value from a bound.
		return entry.setHistory(searchDepth, depth, best, alpha, beta);
	}

	private int valueOfChild(int owner, MinimaxGame next, int depth, int alpha, int beta, ABMoveHashEntry moveEntry) throws TimeoutException
	{
		// When the same player moves again, the value and window pass through unchanged. Otherwise
		// the window is negated and swapped and the result negated. For example, (-1,0) becomes
		// (0,1), and a child value of 3 returns as -3.
		if (next.getOwner() == owner)
			return search(null, next, depth + 1, alpha, beta, moveEntry);
		return -search(null, next, depth + 1, -beta, -alpha, moveEntry);
	}

	/**
	 * Best move first, then the killer, the counter move to the last move, moves with more cutoffs
	 * than plain tries, and the rest in the game's (or natural) order.
	 */
	private int[] order(MinimaxGame state, ABPosHashEntry entry, ABMoveHashEntry lastMove, int depth)
	{
		final int n = state.numActions();
		// Without a game order, or when the game gives none, moves go in index order.
		int[] base = useGameOrder ? state.recommendedMoveOrder(activePlayer, searchDepth, depth, -1) : null;
		if (base == null)
		{
			base = new int[n];
			for (int i = 0; i < n; i++)
				base[i] = i;
		}

		// Marks the moves already placed, so each move appears at most once.
		final boolean[] isInList = new boolean[n];
		final int[] results = new int[n];
		int pos = 0;
		// A stored move is used only when it is a valid index for this position.
		if (failFast && entry.bestMove >= 0 && entry.bestMove < n)
		{
			results[pos++] = entry.bestMove;
			isInList[entry.bestMove] = true;
		}
		if (useKillers && entry.lastKiller >= 0 && entry.lastKiller < n && !isInList[entry.lastKiller])
		{
			results[pos++] = entry.lastKiller;
			isInList[entry.lastKiller] = true;
		}
		if (useMoveCounters && lastMove != null)
		{
			for (int mv : base)
			{
				// counterMove holds a relativeActionHash, so moves are matched by their hash, not
				// their index.
				if (!isInList[mv] && state.relativeActionHash(mv) == lastMove.counterMove)
				{
					results[pos++] = mv;
					isInList[mv] = true;
				}
			}
		}
		if (useHistory)
		{
			for (int mv : base)
			{
				if (isInList[mv])
					continue;
				// getNoCreate keeps ordering from adding entries for moves never searched.
				final ABMoveHashEntry mvEntry = (ABMoveHashEntry) moveTable.getNoCreate(state.relativeActionHash(mv));
				if (mvEntry != null && mvEntry.butterflyValue < mvEntry.histValue)
				{
					results[pos++] = mv;
					isInList[mv] = true;
				}
			}
		}
		for (int mv : base)
		{
			if (!isInList[mv])
			{
				results[pos++] = mv;
				isInList[mv] = true;
			}
		}
		// When the game's order lists fewer than n moves, the result is trimmed to the moves
		// placed. For example, base [2,0] with n = 3 and nothing stored gives [2,0].
		return (pos == n) ? results : Arrays.copyOf(results, pos);
	}

	private int terminalFor(MinimaxGame state, int player, int depth)
	{
		// iterations counts each leaf valued here or in heuristicFor.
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

	/**
	 * The mover's heuristic minus every other player's, after playing the game's first recommended
	 * move until the position is stable (with quiescence on). Cached in the entry; 0 counts as not
	 * yet computed.
	 */
	private int heuristicFor(MinimaxGame state, ABPosHashEntry entry, int depth)
	{
		// Counted even when the cached value is returned.
		iterations++;
		if (entry.heuristicValue != 0)
			return entry.heuristicValue;

		final int player = state.getOwner();
		// Stays as the given state when quiescence is off or the position is already stable.
		MinimaxGame d = state;
		if (useQuiescence && !state.isStable())
		{
			// A copy is used, so the moves played here leave the caller's state unchanged.
			d = state.deepCopy();
			int dpth = depth;
			while (!d.isStable())
			{
				final int[] order = d.recommendedMoveOrder(activePlayer, searchDepth, dpth, -1);
				// With no recommended move, the position is evaluated as it stands.
				if (order == null || order.length == 0)
					break;
				dpth++;
				d.applyNthAction(order[0]);
				if (d.isTerminal())
					return terminalFor(d, player, dpth);
			}
		}

		final int[] scores = d.calcHeuristics();
		int score = 0;
		// Index 0 is skipped. For player 1 with scores [x, 10, 4], the value is 10 - 4 = 6.
		for (int p = 1; p < scores.length; p++)
			score += (p == player) ? scores[p] : -scores[p];
		entry.heuristicValue = score;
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

	private void report(int score, int best)
	{
		// Reports are held back until REPORT_INTERVAL has passed since the last one.
		if (listener == null || (reportT != -1 && System.currentTimeMillis() - reportT < REPORT_INTERVAL))
			return;
		reportT = System.currentTimeMillis();
		listener.reportProgress("its=" + Formatting.itsDescription(iterations) + ", score=" + Formatting.abValueDescription(score)
				+ ", ply=" + searchDepth, new int[] { best }, 1);
		if (searchMaxSeconds > 0)
			listener.reportProgress((int)((System.currentTimeMillis() - startT) / searchMaxSeconds));
	}

	private String singleActionChoice(MinimaxGame domain)
	{
		if (!quietMode)
			System.out.println("Move " + domain.historyCount() + ": returning only legal move, " + domain.actionDescription(0));
		// The one child is added so the stats list has the move.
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
		final Map<String, Object> defaults = defaults();
		// Each option falls back on defaults(), which returns the current field values, so a
		// missing key keeps the current setting.
		useGameOrder = JSONUtilities.findBoolean(params, "useGameOrder", defaults);
		useQuiescence = JSONUtilities.findBoolean(params, "useQuiescence", defaults);
		failFast = JSONUtilities.findBoolean(params, "failFast", defaults);
		useMoveCounters = JSONUtilities.findBoolean(params, "useMoveCounters", defaults);
		useKillers = JSONUtilities.findBoolean(params, "useKillers", defaults);
		useBounds = JSONUtilities.findBoolean(params, "useBounds", defaults);
		useHistory = JSONUtilities.findBoolean(params, "useHistory", defaults);
		// Read from the key hashTableSize and passed to the position table's constructor in
		// resetSearch.
		tableSize = JSONUtilities.findInt(params, "hashTableSize", defaults);
	}

	@Override
	public Map<String, Object> defaults()
	{
		final Map<String, Object> defaults = super.defaults();
		defaults.put("useGameOrder", useGameOrder);
		defaults.put("useQuiescence", useQuiescence);
		defaults.put("failFast", failFast);
		defaults.put("useMoveCounters", useMoveCounters);
		defaults.put("useKillers", useKillers);
		defaults.put("useBounds", useBounds);
		defaults.put("useHistory", useHistory);
		defaults.put("hashTableSize", tableSize);
		return defaults;
	}

	private String getFlags()
	{
		StringBuilder sb = new StringBuilder();
		// One letter per enabled option, in a fixed order, used by toString.
		if (useGameOrder) sb.append("o");
		if (useQuiescence) sb.append("q");
		if (failFast) sb.append("f");
		if (useMoveCounters) sb.append("C");
		if (useKillers) sb.append("K");
		if (useBounds) sb.append("b");
		if (useHistory) sb.append("B");
		return sb.toString();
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
		return EnumSet.of(SearchTypes.HEURISTIC, SearchTypes.TREE, SearchTypes.HASHING, SearchTypes.RANDOM_AWARE);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("MTD(f) + ").append(getFlags()).append(" (");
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
