package search.hybrid;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;

import search.Search;
import search.book.Book;
import search.node.AlphaBetaNode;
import search.node.Node;
import search.node.SimpleNode;
import search.node.SolvingNode;
import search.util.NodeHelper;

/**
 * The ways the Hybrid search can settle on a move once its searches (GUCT in slot 0, alpha-beta in
 * slot 1, which only runs on heuristic domains) have finished, tried in the order Hybrid lists them.
 */
public enum NodeStrategy
{
	/** Only one move is legal. */
	ONLY_MOVE
	{
		@Override
		public boolean doesStrategyApply(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			// Only one legal move, so index 0 is chosen without waiting on or consulting either
			// search.
			return domain.numActions() == 1;
		}

		@Override
		public int bestMoveIndex(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			return 0;
		}

		@Override
		public Map<String, Object> stats(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			return flatStats(domain, bestMoveIndex(domain, searches, results, endings, endgameMove));
		}

		@Override
		public Node getRoot(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			return flatRoot(domain);
		}
	},

	/** Alpha-beta proved a win. */
	SOLVED_AB_WIN
	{
		@Override
		public boolean doesStrategyApply(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			AlphaBetaNode root = abRoot(searches, results);
			// The win is only usable if alpha-beta's move string also maps to a legal action.
			return root != null && root.value > KNOWN && moveOf(domain, results, AB_IDX) >= 0;
		}

		@Override
		public Map<String, Object> stats(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			return searches[AB_IDX].stats();
		}

		@Override
		public int bestMoveIndex(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			return moveOf(domain, results, AB_IDX);
		}

		@Override
		public Node getRoot(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			return searches[AB_IDX].rootNode();
		}
	},

	/** GUCT solved the position. */
	SOLVED_GUCT
	{
		@Override
		public boolean doesStrategyApply(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			Node root = searches[GUCT_IDX].rootNode();
			// Any known result counts here, whether a win, loss or draw, and GUCT's move is taken
			// through the defaults.
			return root instanceof SolvingNode && ((SolvingNode) root).isKnown() && moveOf(domain, results, GUCT_IDX) >= 0;
		}
	},

	/**
	 * Alpha-beta proved a loss: every move loses against perfect play, so GUCT's move, which
	 * loses least often against imperfect play, is taken.
	 */
	SOLVED_AB_LOSS
	{
		@Override
		public boolean doesStrategyApply(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			AlphaBetaNode root = abRoot(searches, results);
			// Stats, move and tree all come from GUCT through the defaults, so only GUCT's move
			// has to be readable.
			return root != null && root.value < -KNOWN && moveOf(domain, results, GUCT_IDX) >= 0;
		}
	},

	/** The endgame library knows the position. */
	ENDGAME
	{
		@Override
		public boolean doesStrategyApply(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			// A negative endgameMove means the library gave no answer; the upper check keeps the
			// index legal.
			return endings != null && endgameMove >= 0 && endgameMove < domain.numActions();
		}

		@Override
		public Map<String, Object> stats(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			return endings.stats(domain, endgameMove);
		}

		@Override
		public int bestMoveIndex(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			return endgameMove;
		}

		@Override
		public Node getRoot(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			return flatRoot(domain);
		}
	},

	/** Alpha-beta's move, on heuristic domains. */
	AB
	{
		@Override
		public boolean doesStrategyApply(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			// Gives -1 when alpha-beta was not started or failed, so the choice falls through to
			// GUCT.
			return moveOf(domain, results, AB_IDX) >= 0;
		}

		@Override
		public Map<String, Object> stats(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			return searches[AB_IDX].stats();
		}

		@Override
		public int bestMoveIndex(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			return moveOf(domain, results, AB_IDX);
		}

		@Override
		public Node getRoot(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			return searches[AB_IDX].rootNode();
		}
	},

	/** GUCT's move. */
	GUCT
	{
		@Override
		public boolean doesStrategyApply(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			return moveOf(domain, results, GUCT_IDX) >= 0;
		}
	},

	/** Nothing else worked: a random move. */
	RANDOM
	{
		@Override
		public boolean doesStrategyApply(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			return domain.numActions() > 0;
		}

		@Override
		public int bestMoveIndex(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			// nextInt throws on 0; doesStrategyApply has already made sure there is at least one
			// move.
			return ThreadLocalRandom.current().nextInt(domain.numActions());
		}

		@Override
		public Map<String, Object> stats(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			// The statistics list every move; the random pick is not repeated here.
			return flatStats(domain, 0);
		}

		@Override
		public Node getRoot(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
		{
			return flatRoot(domain);
		}
	};

	/** Slots of the searches in Hybrid's array. */
	static final int GUCT_IDX = 0;
	/**
	 * These slots must match the order in which Hybrid fills both the searches array and the
	 * results list.
	 */
	static final int AB_IDX = 1;
	/** Alpha-beta scores beyond this are forced results. */
	static final int KNOWN = 1063741823;

	/** @return if this strategy can choose the move. */
	public abstract boolean doesStrategyApply(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove);

	/** @return the statistics to show for the choice; by default those of GUCT. */
	public Map<String, Object> stats(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
	{
		// SOLVED_GUCT, SOLVED_AB_LOSS and GUCT rely on these three defaults.
		return searches[GUCT_IDX].stats();
	}

	/** @return the index of the chosen move; by default GUCT's. */
	public int bestMoveIndex(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
	{
		return moveOf(domain, results, GUCT_IDX);
	}

	/** @return the tree to show for the choice; by default GUCT's. */
	public Node getRoot(Domain domain, Search[] searches, List<Future<String>> results, Book endings, int endgameMove)
	{
		return searches[GUCT_IDX].rootNode();
	}

	/** Statistics listing every move, for a choice made without searching. */
	static Map<String, Object> flatStats(Domain domain, int idx)
	{
		Map<String, Object> stats = new HashMap<>();
		// idx is the move to mark as chosen; RANDOM passes 0.
		NodeHelper.randomActionChoice(stats, domain, idx, domain.actionDescription(idx));
		return stats;
	}

	/** A root with an unvisited child for every move. */
	static Node flatRoot(Domain domain)
	{
		// A root with no parent, at index 0, with one slot per move; each child has no slots of
		// its own.
		SimpleNode root = new SimpleNode(domain.getOwner(), null, 0, domain.numActions());
		for (int i = 0; i < domain.numActions(); i++)
			root.addChild(new SimpleNode(domain.getOwner(), root, i, 0));
		return root;
	}

	/** @return the move index found by the search in slot idx, or -1 if it did not run or failed. */
	static int moveOf(Domain domain, List<Future<String>> results, int idx)
	{
		// The list has only one entry when alpha-beta was not started, so slot 1 is missing.
		if (results == null || idx >= results.size())
			return -1;
		try
		{
			// Blocks until the search finishes; a cancelled, interrupted or failed search ends in
			// the catch and gives -1.
			String move = results.get(idx).get();
			return (move == null) ? -1 : DomainUtils.actionIndex(domain, move);
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/** @return the alpha-beta root if that search ran, else null. */
	static AlphaBetaNode abRoot(Search[] searches, List<Future<String>> results)
	{
		// Alpha-beta's root is only trusted when that search was started, not merely allocated.
		if (searches.length <= AB_IDX || results == null || results.size() <= AB_IDX)
			return null;
		Node root = searches[AB_IDX].rootNode();
		// instanceof is false for null, so a search with no root also gives null.
		return (root instanceof AlphaBetaNode) ? (AlphaBetaNode) root : null;
	}
}
