/*
 * Chooses a move by plain minimax with iterative deepening. In each pass, continueSearch applies
 * every root move, calls minimax on the result and keeps the highest score. updateChild records
 * each root move's value and visit count in rootNode. minimax values every position for
 * activePlayer. Positions owned by any other player therefore take the lowest child value instead
 * of negating, so all opponents act as one minimizer.
 */
package search;

import aiai.core.Definitions;
import aiai.core.domain.TurnType;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.utility.ClassDescription;

import java.util.EnumSet;
import java.util.Map;

import search.ab.TimeoutException;
import search.book.Book;
import search.node.AlphaBetaNode;
import search.node.Node;
import search.util.Formatting;
import search.util.NodeHelper;
import search.util.NodeSorters;

/**
 * Plain minimax without pruning: every move is searched to the pass's depth, the active player
 * taking the best value and every other player the worst, and chance turns their weighted average.
 * Passes deepen one ply at a time until the time or depth budget runs out.
 */
@ClassDescription(desc = "Minimax: searches every move to a fixed depth, deepening while time allows.  Slow, but a useful reference.")
public final class Minimax extends MinimaxBase
{
	/**
	 * Scores above KNOWN or below -KNOWN count as settled results and end deepening.
	 */
	private static final int BOUND = 1073741823;
	private static final int KNOWN = 1063741823;

	private long startT;
	private long stopT;
	private long reportT = -1;
	private int searchDepth;
	/** Set when a pass cut some line short at its depth, so a deeper pass could learn more. */
	private boolean depthLimited;

	@Override
	protected void resetSearch(MinimaxGame domain)
	{
		rootNode = new AlphaBetaNode(domain.getOwner(), null, 0, domain.numActions());
		activePlayer = domain.getOwner();
		iterations = 0;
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
		// A maxDepth of 0 or less leaves depth unlimited.
		for (searchDepth = 1; maxDepth <= 0 || searchDepth <= maxDepth; searchDepth++)
		{
			final long passStart = System.currentTimeMillis();
			try
			{
				depthLimited = false;
				int best = -1;
				// The best < 0 test picks the first move even if every score equals -BOUND. Ties
				// keep the earlier move.
				int bestScore = -BOUND;
				for (int mv = 0; mv < domain.numActions(); mv++)
				{
					final MinimaxGame next = domain.deepCopy();
					next.applyNthAction(mv);
					final int its = iterations;
					// Starts at depth 1, since the root move has already been applied.
					final int score = minimax(next, 1);
					// iterations - its is the number of leaves valued under this move in this
					// pass.
					updateChild(root, domain.getOwner(), next, mv, iterations - its, score);
					if (best < 0 || score > bestScore)
					{
						best = mv;
						bestScore = score;
					}
				}
				bestMove = best;
				completedDepth = searchDepth;
				// The root gets the full window, since minimax values are exact.
				root.setValue(bestScore, searchDepth, -BOUND, BOUND);
				root.setVisits(iterations);
				root.setPV(new int[] { best }, searchDepth);
				report(domain, bestScore, best);

				// A forced result, or a tree searched to its end, cannot change with depth.
				if (bestScore > KNOWN || bestScore < -KNOWN || !depthLimited)
					break;
				// The next pass takes at least as long as this one.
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

		final double seconds = (System.currentTimeMillis() - startT) / 1000.0;
		// With no completed pass, a random legal move is returned.
		if (bestMove < 0)
		{
			Formatting.debugDomain(domain);
			return domain.actionDescription(rand.nextInt(domain.numActions()));
		}

		final Node bestNode = root.nthChild(bestMove);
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

	/** @return the value of the state for the active player, searched to the pass's depth. */
	private int minimax(MinimaxGame state, int depth) throws TimeoutException
	{
		// Checked at every node. The exception unwinds the whole pass back to continueSearch.
		if ((searchMaxSeconds > 0 && System.currentTimeMillis() > stopT) || (listener != null && listener.isStopRequested()))
			throw new TimeoutException();

		if (state.isTerminal())
			return terminalState(state, depth);
		final int n = state.numActions();
		// A non-terminal position with no moves is also valued heuristically.
		if (depth >= searchDepth || n == 0)
		{
			depthLimited = true;
			return heuristic(state, depth);
		}

		if (state.getTurnType() == TurnType.RANDOM)
		{
			final double[] weights = state.randomActionWeights();
			double combined = 0.0;
			double total = 0.0;
			for (int mv = 0; mv < n; mv++)
			{
				if (weights[mv] <= 0)
					continue;
				final MinimaxGame next = state.deepCopy();
				next.applyNthAction(mv);
				combined += weights[mv] * minimax(next, depth + 1);
				total += weights[mv];
			}
			// With weights 0.5 and 0.5 and values 7 and 2, the average 4.5 rounds to 5. With no
			// positive weight, the heuristic is used.
			return total > 0 ? (int) Math.round(combined / total) : heuristic(state, depth);
		}

		final boolean isFriend = state.getOwner() == activePlayer;
		// Starts at the worst value for whoever moves here, so the first child always replaces it.
		int v = isFriend ? -BOUND : BOUND;
		for (int mv = 0; mv < n; mv++)
		{
			final MinimaxGame next = state.deepCopy();
			next.applyNthAction(mv);
			final int score = minimax(next, depth + 1);
			v = isFriend ? Math.max(v, score) : Math.min(v, score);
		}
		return v;
	}

	private void updateChild(AlphaBetaNode parent, int owner, MinimaxGame state, int idx, int its, int score)
	{
		AlphaBetaNode child = parent.nthChild(idx);
		if (child == null)
		{
			child = new AlphaBetaNode(owner, parent, idx, state.numActions());
			parent.addChild(child);
		}
		// Stored with the full window, since the value is exact.
		child.setValue(score, searchDepth, -BOUND, BOUND);
		child.setVisits(child.visits() + its);
	}

	private void report(MinimaxGame domain, int score, int best)
	{
		// Reports are held back until REPORT_INTERVAL has passed since the last one.
		if (listener == null || (reportT != -1 && System.currentTimeMillis() - reportT < REPORT_INTERVAL))
			return;
		reportT = System.currentTimeMillis();
		listener.reportProgress("its=" + Formatting.itsDescription(iterations) + ", score=" + Formatting.abValueDescription(score)
				+ ", depth=" + searchDepth + ", best=" + domain.actionDescription(best));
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
		StringBuilder sb = new StringBuilder("Minimax (");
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
