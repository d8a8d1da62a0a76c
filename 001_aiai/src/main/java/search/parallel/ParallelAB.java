/*
 * Runs a multi-threaded negamax search: several ParallelABWorker threads share one
 * ParallelSearchContext that holds the root node, a table sized by tableSize, and a
 * CountDownLatch. resetSearch must run first to build that context. continueSearch then copies the
 * domain, blocks in startParallelSearch until the latch opens, and reads the principal variation.
 * The first PV move picks the reported action, and statistics are gathered from the root. Thread
 * count and table size come from the domain's config or the init parameters, through the same
 * keys.
 */
package search.parallel;

import aiai.core.Definitions;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.json.JSONUtilities;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import search.MinimaxBase;
import search.SearchTypes;
import search.WorkerListener;
import search.book.Book;
import search.node.AlphaBetaNode;
import search.node.Node;
import search.util.Formatting;
import search.util.NodeHelper;
import search.util.NodeSorters;

@ClassDescription(desc = "||el\u03b1\u03b2")
public class ParallelAB extends MinimaxBase {
    public long startT;
    public long stopT;
    public List<int[]> pvHistory;
    protected int tableSize = 24;
    protected static final int MOVE_TABLE_SIZE  = 16;
    protected int[] pv;
    private ParallelSearchContext searchContext ;
    private int completedDepth = 0;
    private int numThreads = 2;

    /** 
     * Called once per new search
     */

    @Override
    protected void resetSearch(MinimaxGame domain){
        // Reapplies the config keys from the domain, so its settings override those given to init
        // for this search.
        setSearchFlags(domain.config());
        // Sized so the latch opens only after numThreads countdowns.
        CountDownLatch latch =  new CountDownLatch(numThreads);
        searchContext = new ParallelSearchContext(latch,domain,tableSize);
        rootNode = searchContext.getRootNode();
        activePlayer = domain.getOwner();
        iterations = 0;
        pv = null;
        pvHistory = new ArrayList<>();
        isSearchValid = false;
        domain.prepareForSearch();
    }
    @Override
    protected String continueSearch(WorkerListener searchListener, MinimaxGame newDomain,
                               Book endings) throws Exception {
        // The search works on a private copy, leaving the caller's domain untouched.
        MinimaxGame domain =  newDomain.deepCopy();

        int n = domain.numActions();

        listener = searchListener;
        isSearchValid = false;
        startT = System.currentTimeMillis();
        // Deadline in milliseconds, e.g. searchMaxSeconds 2.5 gives startT + 2500.
        stopT = startT + (long)(searchMaxSeconds*1000);

        stats.clear();

        if (n == 1)
        {
            // With only one legal move, no search is run.
            return singleActionChoice(domain);
        }

        if (listener != null)
        {
            listener.startWork(1000);
        }

        startParallelSearch(domain);
        Node bestNode = null;

        if (pv != null && pv.length > 0)
        {
            // pv[0] is the root child index of the best move; without a PV, bestNode stays null
            // and the fallback branch runs.
            bestNode = rootNode.nthChild(pv[0]);
        }

        if (bestNode != null)
        {
            String bestMoveLabel = domain.actionDescription(bestNode.n());

            if (listener != null)
            {
                // Rate is total iterations over elapsed seconds, e.g. 50000 iterations in 2.0 s
                // gives 25000.
                listener.endWork("Selected move " + bestMoveLabel + ", depth=" + pv.length + ", " + Definitions.nodp.format(iterations/((System.currentTimeMillis()-startT)/1000.0))  + "its/s");
            }

            Node[] options = NodeSorters.abSort(rootNode, bestNode, domain.getOwner());
            stats.put("SortedNodeList", options);
            NodeHelper.fillStats(domain, rootNode, stats, iterations, (System.currentTimeMillis() - startT)/1000.0);
            stats.put("Depth", completedDepth);
            stats.put("PV", pv);

            isSearchValid = true;
            return bestMoveLabel;
        }
        else
        {
            // Fallback when no principal variation was found: pick a random action
            Formatting.debugDomain(domain);
            return domain.actionDescription(rand.nextInt(domain.numActions()));
        }
    }

    protected void startParallelSearch(MinimaxGame domain) throws Exception{
        ParallelABWorker workers[] = new ParallelABWorker[this.numThreads];
        for(int i= 0; i < this.numThreads ; i++){
            workers[i] = new ParallelABWorker(this,searchContext,
                    ((i==0) ? listener : null),"AB#"+i,quietMode);
        }
        for( int i = 0 ; i < this.numThreads ; i++){
            if(!quietMode) {
                System.out.println("Starting AB#" + i);
            }
            ParallelABWorker thisWorker = workers[i];
            Thread t = new Thread(()->{
                try{
                    // Each thread searches its own deep copy, so workers never share mutable game
                    // state.
                    thisWorker.startNegamax(domain.deepCopy());
                }catch(Exception e){
                    e.printStackTrace();
                }
            });
            // Daemon threads do not keep the JVM alive if a worker is still running after the
            // search returns.
            t.setDaemon(true);
            t.start();
	    }
        // Blocks until the latch count reaches zero; the results below are read only after that.
        searchContext.latch.await();
        pv = searchContext.principalVariation(domain.deepCopy());
        rootNode = searchContext.getRootNode();
        // context depth minus one is the depth reported as completed.
        completedDepth = searchContext.depth - 1;
        iterations = 0;
        int restarts = 0;
        // Iteration and restart counts are summed over all workers after they finish.
        for(ParallelABWorker worker : workers) {
            iterations += worker.iterations;
            restarts += worker.restartCount;
        }
        if(!quietMode) {
            System.out.println("Restarts = " + restarts);
        }
        System.out.println(searchContext.reportEfficiency());
    }
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        setSearchFlags(params);
	}

    private void setSearchFlags(Object params){
        // Missing keys fall back to defaults(), which returns the current field values, so unset
        // keys leave the settings unchanged.
        numThreads = JSONUtilities.findInt(params, "searchThreadCount",defaults());
        tableSize = JSONUtilities.findInt(params, "hashTableSize",defaults());
    }
	@Override
	public Map<String,Object> defaults() {
	   Map<String,Object> defaults = super.defaults();
        defaults.put("searchThreadCount",numThreads);
        defaults.put("hashTableSize",tableSize);
	   return defaults;
	}

    protected String getFlags()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(numThreads);
        return sb.toString();
    }
    
    @Override
    public String toString()
    {
    	StringBuilder sb = new StringBuilder();
    	// For example, 4 threads, maxDepth 0 and searchMaxSeconds 5 give "||elαβ + 4 (t=…s)" with
    	// the formatted seconds. The depth part appears only when maxDepth is positive.
    	sb.append("||el\u03b1\u03b2 + ");
    	sb.append(getFlags());
    	
    	sb.append(" (");
    	
    	if (maxDepth > 0) {
    		sb.append("depth=").append(maxDepth);
    	}    	
    	if (searchMaxSeconds > 0.0d)
    	{
    		if (maxDepth > 0) {
    			sb.append(", ");
    		}
    		
    		sb.append("t=").append(Definitions.twodp.format(searchMaxSeconds)).append("s");
    	}    	
    	sb.append(")");

    	return sb.toString();
    }
    
    protected String singleActionChoice(MinimaxGame domain)
    {
    	if (!quietMode) {
    		System.out.println("Move " + domain.historyCount() + ": returning only legal move, " + domain.actionDescription(0));
    	}

        if (rootNode == null)
        {
            // A fresh root is created when no search has run yet, so the stats and children lists
            // below always have a node to describe.
            rootNode = new AlphaBetaNode(domain.getOwner(),null,0,domain.numActions());
        }
        // The lone child takes index 0, matching actionDescription(0) returned below.
        rootNode.addChild(new AlphaBetaNode(activePlayer,rootNode,0,1));
        
        stats.clear();
        stats.put("Iterations", 1);
        stats.put("Seconds", 0.0d);
        stats.put("Its/sec", 0);
        stats.put("SortedNodeList", rootNode.children());

        NodeHelper.fillStats(domain, rootNode, stats,1, 0.0d);
        
    	return domain.actionDescription(0);
    }
    
	@Override
	public Node rootNode() {
		return rootNode;
	}

	@Override
	public Map<String, Object> stats() {
		return stats;
	}
	
	@Override
	public EnumSet<SearchTypes> searchTypes() {
		return EnumSet.of(SearchTypes.HEURISTIC, SearchTypes.TREE, SearchTypes.HASHING);
	}
}
