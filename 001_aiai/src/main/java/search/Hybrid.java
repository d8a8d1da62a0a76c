/*
 * Chooses a move by running a UCT-style tree search and an alpha-beta search side by side, each on
 * its own copy of the position. Their results, plus any endgame-book move, go to an ordered list
 * of strategies, and the first strategy that applies supplies the move. That strategy's statistics
 * and root node are kept for stats() and rootNode() to report afterwards. init builds the two
 * searches and must run before ponder or search; ponder simply forwards to both.
 */
package search;

import aiai.core.domain.Domain;
import aiai.core.domain.TurnType;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import search.book.Book;
import search.hybrid.NodeStrategy;
import search.hybrid.SearchTask;
import search.node.Node;
import search.util.NodeHelper;

@ClassDescription(desc = "Hybrid(GUCT/αβ/Opening and endgame libraries)")
public class Hybrid implements Search
{
	private static final int GUCT_IDX = 0;
	private static final int AB_IDX = 1;
	public static final String IS_LOW_MEMORY = "lowMemory";

	private Node rootNode;
	private boolean quietMode = false;
	private Map<String, Object> stats = new HashMap<>();
	private Random rand = new Random();
	
	/**
	 * Daemon threads let the JVM exit even while a search thread is still running; each thread
	 * runs one step above normal priority.
	 */
	private static final ThreadFactory threadFactory = new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r);
			t.setDaemon(true);
			t.setName("Hybrid");
			t.setPriority(Thread.NORM_PRIORITY+1);
			return t;
		}
	};

    boolean debug = false;
	public Search[] searches;
	protected CountDownLatch latch;
	/**
	 * Starts false and is set true once a non-random search has run its tasks; nothing here resets
	 * it.
	 */
	private boolean isSearchValid;

	/**
	 * The array order is the priority order, so an only-move or solved result wins before the
	 * plain AB or GUCT choices, and RANDOM is tried last.
	 */
	private static final NodeStrategy strategies[] = 
        {NodeStrategy.ONLY_MOVE, NodeStrategy.SOLVED_AB_WIN, NodeStrategy.SOLVED_GUCT, NodeStrategy.SOLVED_AB_LOSS, 
        NodeStrategy.ENDGAME, NodeStrategy.AB, NodeStrategy.GUCT, NodeStrategy.RANDOM};

	@Override
	public void init(Map<String, Object> params)
	{
		searches = new Search[2];
		
		searches[GUCT_IDX] = new GUCT();
		searches[GUCT_IDX].init(params);
		
		// lowMemory, default false, only decides which alpha-beta class fills the second slot; the
		// GUCT search is the same either way.
		boolean useMobile = JSONUtilities.findBoolean(params, IS_LOW_MEMORY, false);
		if (useMobile)
			System.out.println("Hybrid is switching to low-memory mode");
		searches[AB_IDX] = (useMobile)? new MobileAlphaBeta() : new AlphaBeta();
		searches[AB_IDX].init(params);
	}

    @Override
	public void ponder(WorkerListener ponderListener, Domain domain, Book endings, Node lastRoot, String lastMove) throws Exception
    {
        for (int sidx=0; sidx<searches.length; sidx++)
            searches[sidx].ponder(ponderListener, domain, endings, lastRoot, lastMove);
    }

	@Override
	public String search(WorkerListener searchListener, Domain newDomain, Book endings) throws Exception
	{
		// Chance turns skip both searches: an action index is drawn according to the domain's
		// random action weights and recorded in stats.
		if (newDomain.getTurnType() == TurnType.RANDOM)
		{
            int idx = FastMaths.selectRandom(rand, newDomain.randomActionWeights());
			String move = newDomain.actionDescription(idx);
            NodeHelper.randomActionChoice(stats, newDomain, idx, move);
            return move;
		}
	
		// AB sits at index 1, so for a non-heuristic domain numSearches is 2-1 = 1 and only
		// searches[0], the GUCT search, runs.
		int numSearches = newDomain.isHeuristic() ? searches.length : searches.length-1;
		
		latch = new CountDownLatch(numSearches);
		ExecutorService exec = Executors.newFixedThreadPool(numSearches, threadFactory);
		try
		{
		    List<Callable<String>> tasks = new ArrayList<Callable<String>>();
		    // Each task gets its own deep copy, so the parallel searches never share a mutable
		    // position.
		    for (int sidx=0; sidx<numSearches; sidx++)
		        tasks.add(new SearchTask(searches[sidx], searchListener, latch, newDomain.deepCopy(), endings));
		    // invokeAll blocks until every task has finished, so all results are complete past
		    // this line.
		    List<Future<String>> results = exec.invokeAll(tasks);
	
		    // With no book the endgame move is -1; otherwise the book is queried on its own copy.
		    int endgameMove = endings == null ? -1 : endings.getBestMoveFromPosition(newDomain.deepCopy());
	
		    isSearchValid = true;
		    latch.await();
	
		    //The first strategy that applies picks the move.
		    for (NodeStrategy ns : strategies)
			{
		        // Each strategy is checked against a fresh copy, so changes one strategy makes to
		        // the position cannot leak into the next.
		        Domain copy = newDomain.deepCopy();
		        if (ns.doesStrategyApply(copy, searches, results, endings, endgameMove))
				{
		            stats = ns.stats(copy, searches, results, endings, endgameMove);
					int bestIdx = ns.bestMoveIndex(copy, searches, results, endings, endgameMove);
					rootNode = ns.getRoot(copy, searches, results, endings, endgameMove);

					String description = copy.actionDescription(bestIdx);
					if (!quietMode)
						System.out.println("Hybrid strategy "+ns+" successful.  Selected move #"+bestIdx+" ("+description+")");

					return description;
				}
			}
		    
		    throw new IllegalStateException("Unreachable code - the RANDOM strategy should always return before this point");
		}
		finally
		{
			// Runs even when a task or a strategy throws, so the pool's threads are always
			// stopped.
			exec.shutdownNow();
		}

	}

	@Override
	public Map<String, Object> defaults()
	{
		Map<String, Object> defaults = new HashMap<>();
		// On a key both searches define, the AlphaBeta default overwrites GUCT's because it is put
		// last.
		defaults.putAll(new GUCT().defaults());
		defaults.putAll(new AlphaBeta().defaults());
		return defaults;
	}

	@Override
	public String toString()
	{
		return "Hybrid(GUCT/αβ/Opening and endgame libraries)";
	}

	@Override
	public EnumSet<SearchTypes> searchTypes()
	{
		return EnumSet.of(SearchTypes.TREE, SearchTypes.MONTE_CARLO, SearchTypes.ALGORITHMIC, SearchTypes.HEURISTIC, SearchTypes.RANDOM_AWARE, SearchTypes.META);
	}

    @Override
    public Node rootNode()
    {
        return rootNode;
    }

	public Map<String, Object> stats()
	{
		return stats;
	}

	@Override
	public boolean isSearchValid() 
	{
		return isSearchValid;
	}
	
	public boolean isCompatible(Domain game)
	{
		return true;
	}
}
