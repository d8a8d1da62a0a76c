/*
 * Chooses a move for a game by iterative-deepening alpha-beta search over deep copies of a
 * MinimaxGame, driven by continueSearch after resetSearch has built fresh hash tables and a root
 * node. startAlphaBeta repeats alphabeta with a growing searchDepth until time, a decisive score
 * or maxDepth stops it. alphabeta orders moves through getOrder and delegates each child to
 * checkPosition, which narrows a Range window and builds the principal variation as a Line. A
 * position table caches best moves, killers and heuristic values, and a move table keeps history
 * counts. Chance nodes are scored by weightedAverage.
 */
package search;

import aiai.core.Definitions;
import aiai.core.action.ActionInstance;
import aiai.core.domain.TurnType;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

import search.ab.Range;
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

@ClassDescription(desc = "αβ")
public final class AlphaBeta extends MinimaxBase
{
    /**
     * Principal variation as parallel arrays: move indices and, for each move, the XOR of the
     * position hashes before and after it; both arrays always have the same length.
     */
    static class Line
    {
        int    moves[]   = new int[0];
        long   mvHashes[] = new long[0];

        /**
         * Replaces this line with the child's line prefixed by one move, e.g. mv 2 onto
         * other.moves {4,7} gives {2,4,7}, and relHash is prefixed to mvHashes the same way.
         */
        void merge(int mv, long relHash, Line other)
        {
            moves = new int[other.moves.length+1];
            System.arraycopy(other.moves, 0, moves, 1, other.moves.length);
            moves[0] = mv;

            mvHashes = new long[other.mvHashes.length+1];
            System.arraycopy(other.mvHashes, 0, mvHashes, 1, other.mvHashes.length);
            mvHashes[0] = relHash;
        }
    }

    /**
     * -1 means no progress report has been sent yet, so report fires on its first call.
     */
    private long reportT = -1;
    private int  greatestDepth;
    private long        startT;
    private long        stopT;
    private int         searchDepth;
    private boolean     useGameOrder = true;
    private boolean     useButterflies = true;
    private boolean     useBestMoves = true;
    private boolean     useKillers  = true;
    private boolean     useQuiescence = true;
    private boolean     useShortcuts = true;
    private boolean     recommendedMovesOnly = false;
    private boolean     recoveryWiderSearch = false;
    private boolean     nullMove;

    public HashTable moveTable;
    public HashTable positionTable;
    /**
     * Passed to HashTable as its size; init can override it through the "hashTableSize" parameter.
     */
    private int      tableSize = 20;
    private static final int MOVE_TABLE_SIZE = 16;

    /**
     * Line kept from the last fully completed depth; getOrder and report both read it, and
     * continueSearch takes its first move as the answer.
     */
    private Line     pv;
    /**
     * Score of the last completed pass, read by useExtraTimeToImproveSearchQuality to decide on a
     * re-search.
     */
    private int      passScore;
    private int      completedDepth = 0;

    @Override
    protected void resetSearch(MinimaxGame domain)
    {
        // The game's own configuration is applied on top of the values set by init, so a game can
        // switch ordering features on or off.
        setSearchFlags(domain.config());

        int n = domain.numActions();
        rootNode = new AlphaBetaNode(domain.getOwner(), null, 0, n );

        activePlayer = domain.getOwner();
        iterations = 0;
        // Both tables are rebuilt here, so cached history, killers and heuristics never carry over
        // between searches started through this method.
        moveTable = new HashTable(ABMoveHashEntry.class, MOVE_TABLE_SIZE);
        positionTable = new HashTable(ABPosHashEntry.class, tableSize);
        searchDepth=0;

        pv = null;
        isSearchValid = false;
        greatestDepth = 0;
        domain.prepareForSearch();
    }

    @Override
    protected String continueSearch(WorkerListener searchListener, MinimaxGame newDomain,
                                    Book endings) throws Exception
    {
        // Searches a private copy, so the caller's game is never changed by applying moves.
        MinimaxGame domain = newDomain.deepCopy();
        int n = domain.numActions();
        listener = searchListener;
        isSearchValid = false;
        activePlayer = domain.getOwner();
        startT = System.currentTimeMillis();
        // searchMaxSeconds is converted to a millisecond deadline; when it is zero or less,
        // checkForTimeouts ignores stopT.
        stopT = startT+(long)(searchMaxSeconds*1000);
        stats.clear();

        // Shortcut mode - returns sooner if only one option available.
        if (useShortcuts && n==1)
            return singleActionChoice(domain);

        if (listener != null)
            listener.startWork(1000);
        passScore = 0;
        // searchDepth is not reset here, so a search continued without resetSearch resumes
        // deepening from the depth already reached.
        startAlphaBeta(domain, (AlphaBetaNode) rootNode, 0);

        boolean extraContext = false;
        if (System.currentTimeMillis()<stopT)
            extraContext = useExtraTimeToImproveSearchQuality(domain);

        Node bestNode = null;
        // The root child is found by the first move of the principal variation; with no completed
        // pass pv stays null and the random fallback below is used.
        if (pv != null && pv.moves.length > 0)
            bestNode = rootNode.nthChild(pv.moves[0]);

        if (bestNode != null)
        {
            Node options[] = NodeSorters.abSort(rootNode, bestNode, domain.getOwner());
            if (extraContext)
            {
                if (options[0].n() != bestNode.n())
                    System.out.println("Overriding search recommendation. [" + bestNode.n() + "]:" + domain.actionDescription(bestNode.n()) + " <- ["
                                       + options[0].n() + "]:" + domain.actionDescription(options[0].n()));
                else
                    System.out.println("Not overriding search recommendation - sort and search agree.");
            }
            String bestMoveLabel = domain.actionDescription(extraContext ? options[0].n() : bestNode.n());
            if (listener != null) listener.endWork("Selected move "+bestMoveLabel+", depth=" + pv.moves.length +
                ", "+
                Definitions.nodp.format(iterations / ((System.currentTimeMillis() - startT) / 1000.0)) + "its/s");
            NodeHelper.fillStats(domain, rootNode, stats, iterations,
                                 (System.currentTimeMillis() - startT) / 1000.0);
            stats.put("Depth", completedDepth);
            stats.put("PV", pv.moves);
            stats.put("SortedNodeList", options);
            stats.put("searchScore", ((AlphaBetaNode)bestNode).value);
            isSearchValid = true;

            return bestMoveLabel;
        }
        else
        {
            Formatting.debugDomain(domain);
            // No principal variation: after dumping the position, a uniformly random legal action
            // is returned and isSearchValid stays false.
            return domain.actionDescription(rand.nextInt(domain.numActions()));
        }
    }

    private boolean useExtraTimeToImproveSearchQuality(MinimaxGame domain) throws Exception
    {
        boolean extraContext = false;

        // Runs only once per configuration change: setting useGameOrder to false makes getOrder
        // use random permutations and also stops this branch running again.
        if (recoveryWiderSearch && passScore<-1063741823 && useGameOrder)
        {
            if (!quietMode)
                System.out.println("Detected loss at depth " + searchDepth+": re-searching with wider remit");
            useGameOrder = false;
            // Deepening restarts at depth 0 so the re-search rebuilds its principal variation from
            // scratch with the new ordering.
            searchDepth = 0;
            startAlphaBeta(domain, (AlphaBetaNode) rootNode, 0);
            if (!quietMode)
                System.out.println("Second chance returned " + passScore + " at depth " + searchDepth);
        }

        return extraContext;
    }

    private void startAlphaBeta(MinimaxGame domain, AlphaBetaNode rawRoot, int depthOffset) throws Exception
    {
        iterations = 0;
        completedDepth = 0;
        Line passV = null;
        int score = 0;
        // maxDepth of zero or less means depth is limited only by time, stop requests or a
        // decisive score.
        while (maxDepth<=0 || searchDepth<=maxDepth)
        {
            try
            {
                // Each pass gets a fresh copy and the full window, so a pass cut short by
                // TimeoutException leaves pv and completedDepth from the previous depth.
                MinimaxGame domState = domain.deepCopy();
                Range range = new Range(-1073741823, 1073741823);
                Line line = new Line();
                long start = System.currentTimeMillis();
                long lastSearchT = 0;
                score = alphabeta(rawRoot, domState, 0, range.minValue, range.maxValue, line);
                passV = line;
                lastSearchT = System.currentTimeMillis()-start;
                rawRoot.setValue(score, searchDepth+depthOffset, range.minValue, range.maxValue);
                rawRoot.setVisits(iterations);
                rawRoot.setPV(passV.moves, searchDepth+depthOffset);
                pv = passV;
                completedDepth = searchDepth;
                passScore = score;
                if (!quietMode) System.out.println("PV at depth " + searchDepth + ": " + Arrays.toString(pv.moves));
                // Stops when the score is past ±1063741823, or when a pass taking as long as the
                // last one would end after stopT; depth 0 always goes on to depth 1.
                if (searchDepth>0 && (score < -1063741823 || score > 1063741823 ||
                     (searchMaxSeconds>0 && System.currentTimeMillis()+lastSearchT>stopT)))
                    break;
            }
            catch (TimeoutException t)
            {
                // A timeout or stop request abandons the current depth; results from the last
                // completed depth remain in pv and passScore.
                break;
            }

            searchDepth++;
        }
    }

    /**
     * Returns the score from activePlayer's view; the friend side maximises and raises minV, the
     * other side minimises and lowers maxV, and every exit stores the value through
     * entry.setHistory.
     */
    private final int alphabeta(AlphaBetaNode parent, MinimaxGame domState, int depthFromRoot,
                                int minV, int maxV, Line line) throws Exception
    {
        boolean isFriend = (activePlayer == domState.getOwner());
        checkForTimeouts();

        // Get hash table entry for this position
        ABPosHashEntry entry = (ABPosHashEntry) positionTable.getOrCreate(domState.hash());

        // Terminal and depth-limit checks come before the chance-node check, so a random turn at
        // the horizon is scored by heuristic instead of being averaged.
        if (domState.isTerminal())
            return entry.setHistory(searchDepth, depthFromRoot, terminalState(domState, depthFromRoot), minV, maxV);
        if (depthFromRoot>=searchDepth)
            return entry.setHistory(searchDepth, depthFromRoot, heuristic(domState, entry, depthFromRoot), minV, maxV);

        // Randomised move
        if (domState.getTurnType() == TurnType.RANDOM)
            return entry.setHistory(searchDepth, depthFromRoot,
                                    weightedAverage(parent, domState, depthFromRoot, minV, maxV, line),
                                    minV, maxV);

        final Range range = new Range(minV, maxV);
        int         v = isFriend ? -1073741823 : 1073741823;

        // Check the best response first
        int bestResponse = entry.bestMove;
        // The cached best move is tried first and may cut off the node before any ordering work;
        // getOrder then excludes it to avoid searching it twice.
        if (bestResponse>=0 && bestResponse<domState.numActions())
        {
            v = checkPosition(parent, domState, entry, depthFromRoot, isFriend, v, bestResponse, range, line);
            if (range.maxValue<=range.minValue)
                return entry.setHistory(searchDepth, depthFromRoot, v, minV, maxV);
        }

        int depthModifier = 0;
        // With nullMove on, a pass is searched first with the same window; the returned value is v
        // unchanged, and a cutoff can only come from the window already being closed.
        if (nullMove)
        {
            // Produce the value of the position if we pass on the move
            v = checkPosition(parent, domState, entry, depthFromRoot, isFriend, v, -1, range, line);
            if (range.maxValue <= range.minValue)
                return entry.setHistory(searchDepth, depthFromRoot, v, minV, maxV);
        }

        int order[] = getOrder(parent, domState, entry, depthFromRoot);
        for (int moveIndex : order)
        {
            v = checkPosition(parent, domState, entry, depthFromRoot+depthModifier, isFriend, v, moveIndex, range, line);
            if (range.maxValue <= range.minValue)
            {
                // History update on a cutoff: every move tried before the cutting move gets
                // butterflyValue incremented and the cutting move gets histValue incremented,
                // keyed by relativeActionHash.
                if (useButterflies)
                {
                    for (int mv : order)
                    {
                        if (mv == moveIndex) break;
                        long        hash = domState.relativeActionHash(mv);
                        ABMoveHashEntry mvEntry = (ABMoveHashEntry) moveTable.getOrCreate(hash);
                        mvEntry.butterflyValue++;
                    }
                    long        hash = domState.relativeActionHash(moveIndex);
                    ABMoveHashEntry mvEntry = (ABMoveHashEntry) moveTable.getOrCreate(hash);
                    mvEntry.histValue++;
                }
                // Cutoff: remember the killer move and return early
                entry.lastKiller = moveIndex;
                return entry.setHistory(searchDepth, depthFromRoot, v, minV, maxV);
            }
        }

        // Give the listener a progress update
        report(range.minValue, range.maxValue, depthFromRoot);
        return entry.setHistory(searchDepth, depthFromRoot, v, minV, maxV);
    }

    int lastCheckIts = -1;
    /**
     * Called at the start of every alphabeta node; the thrown TimeoutException unwinds the whole
     * recursion up to startAlphaBeta.
     */
    private final void checkForTimeouts() throws TimeoutException
    {
        // Aborts the recursive search when time runs out or a stop is requested.
        if (searchMaxSeconds>0 && System.currentTimeMillis()>stopT)
            throw new TimeoutException();
        if (listener != null && listener.isStopRequested())
            throw new TimeoutException();
    }

    /**
     * Expected value of a chance node: each outcome with a positive weight is searched and
     * combined as a weighted sum, e.g. weights 0.5 and 0.5 with scores 10 and 20 give 15.
     */
    private final int weightedAverage(AlphaBetaNode parent, MinimaxGame domState, int depth, int minV, int maxV, Line parentLine) throws Exception
    {
        double combined = 0.0;
        Range range = new Range(minV, maxV);
        Line savedLine = new Line();
        double weights[] = domState.randomActionWeights();
        int order[] = domState.recommendedMoveOrder(activePlayer, searchDepth, depth, -1);

        for (int mv : order)
        {
            // Outcomes with zero or negative weight are skipped and contribute nothing to the sum.
            if (weights[mv]<=0)
                continue;

            // Update next state and corresponding node
            MinimaxGame nextState = domState.deepCopy();
            ActionInstance ai = (ActionInstance) domState.generateActions().get(mv);
            nextState.applyActionOrIndex(mv, ai);
            int       its = iterations;
            AlphaBetaNode child = null;
            
            // Tree nodes for chance outcomes are created here only in debug mode; otherwise
            // updateChild below creates them when a parent exists.
            if (debug && parent != null)
            {
                child = parent.nthChild(mv);
                if (child == null)
                {
                    child = new AlphaBetaNode(domState.getOwner(), parent, mv, nextState.numActions());
                    parent.addChild(child);
                }
            }
            int score = alphabeta(child, nextState, depth+1, range.minValue, range.maxValue, savedLine);
            if (parent != null)
                updateChild(parent, domState.getOwner(), nextState, mv, iterations-its, score, searchDepth, range);

            combined+=(weights[mv]*score);
        }

        int   v = maxV;
        // The weighted sum is rounded to the nearest integer, e.g. 14.6 becomes 15.
        int score = (int) Math.round(combined);
        if (parent != null)
            parent.meanRandomScore = score;
        boolean newLine = score < v;
        if (newLine)
            v = score;

        if (v < range.maxValue)
            range.maxValue = v;
        // Chance outcomes are recorded in the line with -1 as both move and hash.
        parentLine.merge(-1, -1, savedLine);
        return score;
    }

    /**
     * Builds the move order as the principal-variation move for this depth, then the killer, then
     * moves whose histValue exceeds butterflyValue, then the remaining recommended moves, each at
     * most once.
     */
    private final int[] getOrder(AlphaBetaNode parent, MinimaxGame domState, ABPosHashEntry entry, int depth)
    {
        int actionCount = domState.numActions();
        int pos = 0;
        // With useGameOrder off the order is a random permutation of all actions.
        int order[] = useGameOrder ?
                              domState.recommendedMoveOrder(activePlayer, searchDepth, depth, -1) :
                              FastMaths.randomPermutation(rand, actionCount);
        // Fewer than three moves are returned in game order without killer or history reordering,
        // and the cached best move is not removed from them.
        if (order.length<3)
            return order;

        boolean isInList[] = new boolean[actionCount];
        int     results[]  = new int[actionCount];

        // If the game definition is asking us to pick between recommended moves only...
        if (recommendedMovesOnly && order.length!=actionCount)
        {
            // Marking non-recommended moves as already listed keeps them out of every later stage,
            // so only recommended moves are returned.
            Arrays.fill(isInList, true);
            for (int mv : order)
                isInList[mv] = false;
        }

        // Prevent double-counting moves
        int bestResponse = entry.bestMove;
        if (bestResponse>=0 && bestResponse<domState.numActions())
            isInList[bestResponse] = true;

        long    currentHash = domState.hash();

        // If we have a PV
        if (pv!=null && depth<pv.moves.length)
        {
            for (int mv=0;mv<actionCount;mv++)
            {
                if (!isInList[mv])
                {
                    long mvHash = domState.relativeActionHash(mv);
                    // A move qualifies when its relative hash matches the hash stored at this
                    // depth of the last completed line.
                    if (pv.mvHashes[depth]==mvHash)
                    {
                        results[pos++] = mv;
                        isInList[mv] = true;
                    }
                }
            }
        }

        if (useKillers)
        {
            // First try the most recent killer move...
            int k = entry.lastKiller;
            if (k>=0 && k<isInList.length && !isInList[k])
            {
                results[pos++] = k;
                isInList[k] = true;
            }
        }

        if (useButterflies)
        {
            for (int mv : order)
            {
                if (!isInList[mv])
                {
                    long        mvHash = domState.relativeActionHash(mv);
                    // The lookup key is the move hash XORed with the position hash, so counts are
                    // looked up per move-and-position pair.
                    ABMoveHashEntry mvEntry = (ABMoveHashEntry) moveTable.getOrCreate(mvHash ^ currentHash);
                    if (mvEntry.butterflyValue<mvEntry.histValue)
                    {
                        results[pos++] = mv;
                        isInList[mv] = true;
                    }
                }
            }
        }

        // Mop up anything that's left.
        for (int i=0;i<order.length && pos<actionCount;i++)
        {
            int mv = order[i];
            if (!isInList[mv])
            {
                results[pos++] = mv;
                isInList[mv] = true;
            }
        }

        // The array is trimmed to the moves actually placed, e.g. 5 actions with the best move
        // excluded give a length-4 result.
        if (pos==results.length)
            return results;
        else
            return Arrays.copyOf(results, pos);
    }

    // Give listener a progress update on the search (at most once every 0.1 seconds)
    private final void report(int vMin, int vMax, int depth)
    {
        // Throttled to once per 100 ms since the last report.
        if (listener!=null && (reportT==-1 || System.currentTimeMillis()-reportT>=100))
        {
            reportT = System.currentTimeMillis();
            greatestDepth = Math.max(greatestDepth, depth);
            listener.reportProgress("its="+ Formatting.itsDescription(iterations) +", score=[" +
                                    Formatting.abValueDescription(vMin) + "<=v<=" + Formatting.abValueDescription(vMax) + 
                                    "], ply=" + depth + "/" + greatestDepth, Arrays.copyOf(pv.moves, pv.moves.length), depth);
            if (searchMaxSeconds>0)
                listener.reportProgress((int)((System.currentTimeMillis()-startT)/searchMaxSeconds));
        }
    }

    /**
     * Searches one child, or a pass when moveIndex is negative, and folds its score into parentV;
     * range is shared with the caller, so narrowing it here narrows the window for the caller's
     * later moves.
     */
    private final int checkPosition(AlphaBetaNode parent, MinimaxGame domState, ABPosHashEntry entry,
                                       int depth, boolean isFriend, int parentV,
                                       int moveIndex, Range range, Line parentLine) throws Exception
    {
        int v = parentV;

        // Update next state and corresponding node
        MinimaxGame nextState = domState.deepCopy();
        AlphaBetaNode child = null;

        if (moveIndex>=0)
        {
            ActionInstance ai = (ActionInstance) domState.generateActions().get(moveIndex);
            nextState.applyActionOrIndex(moveIndex, ai);
            if (debug && parent != null)
            {
                child = parent.nthChild(moveIndex);
                if (child == null)
                {
                    child = new AlphaBetaNode(domState.getOwner(), parent, moveIndex, nextState.numActions());
                    parent.addChild(child);
                }
            }
        }
        else
        {
            // This is a null move, where we simply pass.
            nextState.nullMove();
        }

        int its = iterations;
        // The XOR of the hashes before and after the move becomes this move's entry in mvHashes,
        // which getOrder later matches against relativeActionHash.
        long         deltaHash = (nextState.hash() ^ domState.hash());
        Line         line = new Line();
        int score = alphabeta(child, nextState, depth+1, range.minValue, range.maxValue, line);

        if (moveIndex<0)
            return v;

        if (parent != null)
            updateChild(parent, domState.getOwner(), nextState, moveIndex, iterations-its, score, searchDepth, range);

        // Strict comparison: on equal scores the earlier move stays best and the line is not
        // replaced.
        boolean newLine = (isFriend && score>v) || (!isFriend && score<v);

        if (newLine)
        {
            v = score;
            entry.bestMove = moveIndex;
        }

        if (isFriend && v > range.minValue)
            range.minValue = v;
        if (!isFriend && v < range.maxValue)
            range.maxValue = v;

        // On a cutoff the line is not extended, so only lines from fully searched moves enter the
        // principal variation.
        if (range.maxValue <= range.minValue)
            return v;

        // Update the uberpath (we can only ever be in one of these at once)
        if (newLine)
            parentLine.merge(moveIndex, deltaHash, line);

        return v;
    }

    /**
     * Creates the root-tree child if missing, stores its latest windowed value and adds the
     * iterations spent in its subtree to its visit count.
     */
    private final static void updateChild(AlphaBetaNode parent, int owner, 
                                          MinimaxGame state, int idx, int its,
                                          int score, int searchDepth, Range range)
    {
        AlphaBetaNode child = parent.nthChild(idx);
        if (child==null)
        {
            child = new AlphaBetaNode(owner, parent, idx, state.numActions());
            parent.addChild(child);
        }
        child.setValue(score, searchDepth, range.minValue, range.maxValue);
        child.setVisits(child.visits()+its);
    }

    @Override
    public void init(Map<String, Object> params)
    {
        // Filling defaults first writes the current field values into the map used as fallbacks.
        defaults();
        super.init(params);

        setSearchFlags(params);
        tableSize = JSONUtilities.findInt(params, "hashTableSize", defaults());
    }

    /**
     * Each flag keeps its current value when its key is absent; note the keys "useCountermoves"
     * for useBestMoves and "useHistory" for useButterflies.
     */
    private void setSearchFlags(Object params)
    {
        useGameOrder  = JSONUtilities.findBoolean(params, "useGameOrder", useGameOrder);
        useBestMoves  = JSONUtilities.findBoolean(params, "useCountermoves", useBestMoves);
        useQuiescence = JSONUtilities.findBoolean(params, "useQuiescence", useQuiescence);
        useKillers    = JSONUtilities.findBoolean(params, "useKillers",   useKillers);
        useButterflies= JSONUtilities.findBoolean(params, "useHistory", useButterflies);
        useShortcuts  = JSONUtilities.findBoolean(params, "shortcutMode", useShortcuts);
        recommendedMovesOnly = JSONUtilities.findBoolean(params, "recommendedMovesOnly", recommendedMovesOnly);
        recoveryWiderSearch  = JSONUtilities.findBoolean(params, "recoveryWiderSearch", recoveryWiderSearch);
        nullMove      = JSONUtilities.findBoolean(params, "nullMove", nullMove);
    }

    @Override
    public Map<String, Object> defaults()
    {
        // The map reports current field values, so after init or resetSearch it reflects the
        // active configuration.
        Map<String, Object> defaults = super.defaults();
        defaults.put("useGameOrder", useGameOrder);
        defaults.put("useCountermoves", useBestMoves);
        defaults.put("useQuiescence", useQuiescence);
        defaults.put("useKillers", useKillers);
        defaults.put("useHistory", useButterflies);
        defaults.put("nullMove", nullMove);
        defaults.put("hashTableSize", tableSize);
        defaults.put("shortcutMode", useShortcuts);
        defaults.put("recommendedMovesOnly", recommendedMovesOnly);
        defaults.put("recoveryWiderSearch", recoveryWiderSearch);
        return defaults;
    }
    
    /**
     * One letter per enabled option in a fixed order, e.g. all defaults on gives "ocqBKs".
     */
    private String getFlags()
    {
        StringBuilder sb = new StringBuilder();
        if (useGameOrder) sb.append("o");
        if (useBestMoves) sb.append("c");
        if (useQuiescence) sb.append("q");
        if (useButterflies) sb.append("B");
        if (useKillers) sb.append("K");
        if (useShortcuts) sb.append("s");
        if (recommendedMovesOnly) sb.append("r");
        if (recoveryWiderSearch) sb.append("W");
        if (nullMove) sb.append("-");
        return sb.toString();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Rαβ + ");
        sb.append(getFlags());

        sb.append(" (");
        if (maxDepth>0) sb.append("depth="+maxDepth);
        if (searchMaxSeconds>0) 
        {
            if (maxDepth>0) sb.append(", ");
            sb.append("t=" + Definitions.twodp.format(searchMaxSeconds) + "s");
        }
        sb.append(")");

        return sb.toString();
    }

    /**
     * Every call counts as one iteration, including cache hits; a cached value of 0 is treated as
     * absent and recomputed.
     */
    private final int heuristic(MinimaxGame domState, ABPosHashEntry entry, int depth)
    {
        iterations++;

        if (entry.heuristicValue!=0)
            return entry.heuristicValue;

        // Quiescence: an unstable position is settled by repeatedly playing the first recommended
        // move on a copy until stable, terminal or out of moves.
        if (useQuiescence && !domState.isStable())
        {
            MinimaxGame d = domState.deepCopy();
            int            dpth = depth;

            while (!d.isStable())
            {
                dpth++;

                // Favour heavy hitters during settle.
                int order[] = d.recommendedMoveOrder(activePlayer, searchDepth, dpth, -1);
                if (order==null || order.length==0)
                    break;
                d.applyNthAction(order[0]);
                if (d.isTerminal())
                    return terminalState(d, dpth);
            }

            int scores[] = d.calcHeuristics();
            // Score is twice activePlayer's value minus the values at indices 1 and up, e.g.
            // scores {5,3} with activePlayer 0 give 10-3 = 7.
            int score = scores[activePlayer]<<1;
            for (int p=1;p<scores.length;p++)
                score -= scores[p];
            entry.heuristicValue = score;
            return score;
        }
        else
        {
            int scores[] = domState.calcHeuristics();
            int score = scores[activePlayer]<<1;
            for (int p=1;p<scores.length;p++)
                score -= scores[p];
            entry.heuristicValue = score;
            return score;
        }
    }

    @Override
    protected final int terminalState(MinimaxGame domState, int depth)
    {
        iterations++;
        // Shallower results score higher in magnitude, e.g. at depth 2 the multiplier is
        // 1073741823-200000 = 1073541823, so quicker wins beat slower ones.
        return domState.mcScore(activePlayer)*(1073741823-(depth*100000));
    }

    /**
     * Skips searching: registers action 0 as the sole root child, records stats with one iteration
     * and no elapsed time, and returns that action's description.
     */
    private final String singleActionChoice(MinimaxGame domain)
    {
        if (!quietMode)
            System.out.println("Move " + domain.historyCount() + ": returning only legal move, " + domain.actionDescription(0));
        rootNode.addChild(new AlphaBetaNode(activePlayer, rootNode, 0, 1));
        NodeHelper.fillStats(domain, rootNode, stats, 1, 0);
        stats.put("SortedNodeList", rootNode.children());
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
}
