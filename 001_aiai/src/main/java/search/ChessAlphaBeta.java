/*
 * Chooses a move for the side to play by iterative-deepening minimax with alpha-beta pruning over
 * a ChessAlphaBetaGame. Many optional move-ordering and pruning techniques are switched on or off
 * by init. resetSearch must run first, because it builds the root node and the move and position
 * hash tables that every later call reads. continueSearch copies the domain and calls
 * startAlphaBeta, which raises searchDepth one ply per pass; each pass runs the recursive
 * alphabeta, which asks getOrder for a move order and scores each move through checkPosition,
 * which recurses and narrows a shared mutable Range. The principal line of the last finished pass,
 * kept in pv, names the returned move.
 */
package search;

import aiai.core.Definitions;
import aiai.core.action.ActionInstance;
import aiai.core.domain.game.ChessAlphaBetaGame;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import search.ab.Line;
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

/**
 * Uses rootNode, maxDepth, searchMaxSeconds, iterations, stats, rand, listener and quietMode
 * without declaring them. The root owner is the maximizing side; every other owner minimizes.
 */
@ClassDescription(desc = "Chess αβ")
public final class ChessAlphaBeta extends MinimaxBase
{
    //options

    //use a PVS search to refute lines?
    private boolean usePVS                      = false;
    //use the game's builtin move ordering (as well as other ordering controls below)
    private boolean useGameOrder                = true;
    //use the butterfly values to help order the moves
    private boolean useButterflies              = true;
    //place known best-response moves to the front of the search?
    private boolean useBestMoves                = true;
    //place the last position that caused a cutoff to the front of the list?
    private boolean useKillers                  = true;
    //search noisy moves further than the horizon to reduce horizon effect?
    private boolean useQuiescence               = true;
    //fail fast at the last node visited in addition to pv ordering
    private boolean failFast                    = true;
    //fail fast at other previously used moves in addition to pv ordering
    private boolean overKill                    = false;
    //use full order sort at this node
    private boolean fullOrdering                = false;
    //check alpha and beta values in a pv node before attempting a search
    private boolean useBounds                   = false;
    //use iterative windowing technique?
    private boolean useWindowing                = false;
    //use countermove ordering?
    private boolean useMoveCounters             = false;
    //experimental - use null moves to pre-cutoff search exploration
    private boolean useNullMove                 = false;
    //oracle option - only visit a position if we have not visit it before
    protected boolean dontSearchTwice           = true;
    //chain of pv should be searched completely before anything else
    private boolean addAllPv                    = false;
    //use counter of successful cutoffs to order the exploration
    private boolean useHistoryOrder             = false;
    //use reduction strategy / late move reductions?
    private boolean useLMR;
    //use enhanced transposition cuts?
    private boolean useETC;
    //use relative score given to moves to decide next move to explore
    private boolean useAbsoluteScoreOrdering;
    //use internal iterative deepening?
    private boolean useIID;
    //use scout search?
    private boolean useScout;
    //do a pre PV pass?
    private boolean prePVpass;
    //restrict node exploration to N moves?
    private int moveLimit                       = -1;
    //move hash table
    public HashTable moveTable;
    //position hash table
    public HashTable positionTable;
    //size of position table
    private int tableSize                       = 24;
    //size of move table
    private static final int MOVE_TABLE_SIZE    = 16;
    
    /**
     * Time of the last progress report in ms; -1 means no report has been sent yet, so the first
     * call to report is not throttled.
     */
    private long reportT                        = -1;
    
    /**
     * Deepest ply seen by report; resetSearch never clears it, so it can carry over from an
     * earlier search.
     */
    private int greatestDepth;

    /**
     * Wall-clock start of continueSearch and its deadline, both in ms; alphabeta throws
     * TimeoutException once stopT has passed.
     */
    private long startT, stopT;
    /**
     * Principal line of the last fully completed pass; it is null before the first one, which
     * getOrder and report check for.
     */
    private Line pv;
    /**
     * Ply limit of the current pass: a node at depth d is a leaf once d >= searchDepth, so pass 0
     * only scores the root itself.
     */
    private int searchDepth;
    //set if a particular sequence of moves preferred, used during search
    public List<int[]> pvHistory;
    //if true then dont reset the tables every search run, re-used them between searches
    private boolean persistTables;

    @Override
    protected void resetSearch(MinimaxGame domain)
    {
        // The root node gets one child slot per legal action of the domain.
        int n = domain.numActions();

        rootNode            = new AlphaBetaNode(domain.getOwner(), null, 0, n);
        activePlayer        = domain.getOwner();
        // Counts leaf evaluations made in heuristic; continueSearch divides it by elapsed seconds
        // to report a rate.
        this.iterations              = 0;

        // With persistTables set, both tables survive between searches so earlier results keep
        // steering ordering and cutoffs; otherwise each search starts from empty tables.
        if(!this.persistTables || moveTable == null)
        {
            this.moveTable  = new HashTable(ABMoveHashEntry.class, MOVE_TABLE_SIZE);
        }

        if(!this.persistTables || positionTable == null)
        {
            this.positionTable  = new HashTable(ABPosHashEntry.class, tableSize);
        }

        // Deepening restarts at ply 0 and the old line is dropped, so getOrder has no pv ordering
        // until the first pass ends.
        searchDepth         = 0;
        pv                  = null;
        pvHistory           = new ArrayList<>();
        domain.prepareForSearch();
    }

    @Override
    protected String continueSearch(WorkerListener searchListener, MinimaxGame newDomain, Book endings)
    {
        // The search works on a deep copy, so moves applied during search never touch the caller's
        // domain.
        ChessAlphaBetaGame domain = (ChessAlphaBetaGame) newDomain.deepCopy();
        this.listener    = searchListener;
        this.isSearchValid = true;

        startT          = System.currentTimeMillis();
        // searchMaxSeconds is in seconds, e.g. 2.5 gives stopT = startT + 2500; a value of 0 or
        // less disables every time check below.
        stopT           = startT + (long) (searchMaxSeconds * 1000);

        stats.clear();
        if(listener != null)
        {
            // report maps elapsed time onto this scale of 1000 units.
            listener.startWork(1000);
        }
        //run the alpha beta call
        startAlphaBeta(domain);
        if(!quietMode) System.out.println("Move table stats: " + moveTable.report());
        if(!quietMode) System.out.println("Position table stats: " + positionTable.report());

        Node bestNode = null;
        // The chosen move is the first move of the final pv, looked up among root children; only
        // root children get nodes, through updateChild called from checkPosition.
        if(pv != null && pv.moves.length > 0)
        {
            bestNode = rootNode.nthChild(pv.moves[0]);
        }

        if(bestNode != null)
        {
            String bestMoveLabel = domain.actionDescription(bestNode.n());
            if(listener != null)
            {
                // The rate is iterations over elapsed seconds, e.g. 50000 leaves in 2 s is shown
                // as 25000 its/s.
                listener.endWork("Selected move " + bestMoveLabel + ", depth=" + pv.moves.length + ", " + Definitions.nodp.format(iterations / ((System.currentTimeMillis() - startT) / 1000d)) + "its/s");
            }

            NodeHelper.fillStats(domain, rootNode, stats, iterations, (System.currentTimeMillis() - startT) / 1000d);
            stats.put("Depth", pv.moves.length);

            return bestMoveLabel;
        }
        else
        {
            //no move was selected, fall back to a random action
            Formatting.debugDomain(domain);
            // Marks the returned label as not coming from a completed search.
            isSearchValid = false;
            return domain.actionDescription(rand.nextInt(domain.numActions()));
        }
    }

    private void startAlphaBeta(ChessAlphaBetaGame domain)
    {
        // lastVal holds the previous pass's score, the centre of the narrow window used when
        // useWindowing is on.
        int lastVal = 0;
        AlphaBetaNode rawRoot   = (AlphaBetaNode) rootNode;

        //deepen each time
        while(maxDepth <= 0 || searchDepth <= maxDepth)
        {
            try
            {
                // Each pass starts from the full window of ±1073741823, the same extremes
                // alphabeta uses for its starting v.
                Range range = new Range(-1073741823, 1073741823);
                int score;
                long start = System.currentTimeMillis();
                long lastSearchT = 0;
                // passV collects this pass's best line as checkPosition merges child lines into
                // it; it replaces pv only once the pass completes.
                Line passV = new Line(pvHistory);

                // prePVpass replays the previous pv on a copy and runs alphabeta from the end
                // position with depth equal to the pv length and no parent node; its score is not
                // used.
                if(prePVpass && pv != null)
                {
                    ChessAlphaBetaGame domState = domain.deepCopy();

                    //do a pre pass, then reconstruct the best path
                    for(int mv : pv.moves)
                    {
                        domState.applyNthAction(mv);
                    }

                    passV.copyFrom(pv);
                    alphabeta(null, domState, pv.moves.length, passV, null, range.minValue, range.maxValue);
                }

                //pre limit the search space using the null window trick
                ChessAlphaBetaGame domState = domain.deepCopy();

                score = 0;
                // Example with lastVal = 50: the window is (49, 51), so only a score of exactly 50
                // is accepted without a second search.
                if(useWindowing && searchDepth > 0)
                {
                    score = alphabeta(rawRoot, domState, 0, passV, null, lastVal - 1, lastVal + 1);
                }

                //now actually perform the step
                if(!useWindowing || searchDepth == 0 || score <= lastVal - 1 || score >= lastVal + 1)
                {
                    // Runs on pass 0, with windowing off, or when the narrow search landed on or
                    // outside the window edges, e.g. 49 or 51 for lastVal 50.
                    score = alphabeta(rawRoot, domState, 0, passV, null, range.minValue, range.maxValue);
                }

                // Duration of this pass; the time check below assumes the next, deeper pass takes
                // at least as long.
                lastSearchT = System.currentTimeMillis() - start;

                ((AlphaBetaNode) rootNode).setValue(score, searchDepth, range.minValue, range.maxValue);
                // The root's visit count is the total number of leaf evaluations in this search so
                // far.
                rawRoot.setVisits(iterations);
                ((AlphaBetaNode) rootNode).setPV(passV.moves, searchDepth);

                lastVal     = score;
                // pv is replaced only here, after a pass completes; a TimeoutException skips this,
                // so an interrupted pass never overwrites the line of the last full pass.
                pv          = passV;

                //on detecting a decided position, stop deepening the search early
                if(score < -1063741823)
                {
                    if(!quietMode) System.out.println("Early exit at depth " + searchDepth + " after " + (System.currentTimeMillis() - startT) + "ms - loss detected :(" + "    " + range.minValue + " <= " + score + " <= " + range.maxValue);
                    break;
                }
                else if(score > 1063741823)
                {
                    if(!quietMode) System.out.println("Early exit at depth " + searchDepth + " after " + (System.currentTimeMillis() - startT) + "ms - win detected :)" + "    " + range.minValue + " <= " + score + " <= " + range.maxValue);
                    break;
                }
                else if(searchMaxSeconds > 0 && System.currentTimeMillis() + lastSearchT > stopT)
                {
                    if(!quietMode) System.out.println("Early exit at depth " + searchDepth + " after " + (System.currentTimeMillis() - startT) + "ms - not enough time for another pass " + range.minValue + " <= " + score + " <= " + range.maxValue);
                    break;
                }
            }
            catch(TimeoutException t)
            {
                // Both a timeout and a stop request end here; searchDepth is not advanced and pv
                // keeps the last completed pass.
                break;
            }

            searchDepth++;

        }
    }

    /**
     * Do a alphabeta search
     * 
     * @param parentLine - used to store the entire sequence of moves to the given site for refutation address
     * @param lastMove - the move entry that led to this position, used to record countermoves
     * @throws TimeoutException 
     */
    private int alphabeta(AlphaBetaNode parent, ChessAlphaBetaGame domState, int depth, Line parentLine, ABMoveHashEntry lastMove, int minV, int maxV) throws TimeoutException
    {     
        // These checks run at every node and unwind the whole recursion through TimeoutException,
        // which only startAlphaBeta catches.
        if(searchMaxSeconds > 0 && System.currentTimeMillis() > stopT)
        {
            throw new TimeoutException();
        }

        if(listener != null && listener.isStopRequested())
        {
            throw new TimeoutException();
        }

        // The position entry is keyed by the state's hash and fetched with getOrCreate, so the
        // terminal and leaf cases below always have an entry to store their scores in.
        ABPosHashEntry entry = (ABPosHashEntry) positionTable.getOrCreate(domState.hash());

        //base case: this state has been already visited from this depth
        if(this.dontSearchTwice && depth > 2)
        {
            // Reusing an earlier result is skipped at depths 0 to 2; Integer.MIN_VALUE from
            // checkLastVisit means there is nothing to reuse.
            int last = entry.checkLastVisit(searchDepth, depth, minV, maxV);

            if(last != Integer.MIN_VALUE)
            {
                return last;
            }
        }

        //base case: terminal state
        if(domState.isTerminal())
        {
            // Terminal positions are checked before the depth limit, so a finished game is scored
            // by terminalState even at the horizon.
            return entry.setHistory(searchDepth, depth, terminalState(domState, depth), minV, maxV);
        }
        //base case: leaf state
        else if(depth >= searchDepth)
        {
            //this has already been calculated return it, else store it
            return entry.setHistory(searchDepth, depth, heuristic(domState, entry, depth), minV, maxV);
        }

        //do this after the above checks as if we have been terminal then doing any null move approaches is invalid
        if(useNullMove && searchDepth - depth > 4)
        {
            Range range = new Range(minV, maxV);

            ChessAlphaBetaGame copy = domState.deepCopy();
            copy.nullMove();

            alphabeta(null, copy, depth + 2, null, null, range.minValue, range.maxValue);

            if(range.maxValue <= range.minValue)
            {
                return entry.setHistory(searchDepth, depth, maxV, minV, maxV);
            }
        }

        // The root owner maximizes and raises range.minValue; any other owner minimizes and lowers
        // range.maxValue, as checkPosition applies.
        boolean isFriend = activePlayer == domState.getOwner();
        // range is this node's own copy of the window; checkPosition narrows it in place, and the
        // narrowed bounds become the window for later children.
        Range range = new Range(minV, maxV);

        // Stored bounds are applied only when the entry was last stored at this same depth:
        // friends raise the lower bound with lb, others lower the upper bound with ub. If the
        // window closes, the original bound on that side is returned.
        if(useBounds && depth > 0 && entry.lastDepth == depth)
        {
            if(isFriend) range.minValue = Math.max(range.minValue, entry.lb);
            if(!isFriend) range.maxValue = Math.min(range.maxValue, entry.ub);

            if(range.maxValue <= range.minValue)
            {
                return isFriend ? maxV : minV;
            }
        }

        // v starts at the worst value for this side, so the first move scoring strictly better
        // than that extreme replaces it.
        int v = isFriend ? -1073741823 : 1073741823;
        int moveIndex;
        //create arrays to track previously seen entries
        ABPosHashEntry posCache[] = new ABPosHashEntry[domState.numActions()];
        ABMoveHashEntry moveCache[] = new ABMoveHashEntry[domState.numActions()];

        //do we do any enhanced transposition cutoffs?
        if(useETC && depth + 3 < searchDepth)
        {
            for(int mv = 0; mv < domState.numActions(); mv++)
            {
                posCache[mv] = (ABPosHashEntry) positionTable.getNoCreate(domState.hash() ^ domState.relativeActionHash(mv));

                //the state previously lead to a cutoff event so dont search it
                if(posCache[mv] != null && isFriend && posCache[mv].lastV >= range.maxValue)
                {
                    return maxV;
                }

                if(posCache[mv] != null && !isFriend && posCache[mv].lastV <= range.minValue)
                {
                    return minV;
                }
            }
        }

        //attempt to order the move exploration
        int moveOrder[];

        //do we fail fast in the search - search the previously best move first and update the target range
        if(failFast)
        {
            // The stored best move is searched before any ordering, so a cutoff from it skips
            // getOrder entirely; its index is checked against this state's action count before
            // use.
            int bestResponse = entry.bestMove;
            if(bestResponse >= 0 && bestResponse < domState.numActions())
            {
                long hash  = domState.relativeActionHash(bestResponse);
                // The move table is keyed by the move's relative hash alone, so every position
                // where a move has the same relative hash shares one entry.
                moveCache[bestResponse] = (ABMoveHashEntry) moveTable.getOrCreate(hash);

                v = checkPosition(parent, domState, entry, moveCache[bestResponse], depth, isFriend, range, parentLine, v, bestResponse);
                if(range.maxValue <= range.minValue)
                {
                    return entry.setHistory(searchDepth, depth, v, minV, maxV);
                }
            }
        }

        //we fail fast at every opportunity - so search the last move now
        if(overKill && entry.lastKiller >= 0 && entry.lastKiller != entry.bestMove && entry.lastKiller < domState.numActions())
        {
            // overKill searches the stored killer second, but only when it differs from bestMove.
            long hash  = domState.relativeActionHash(entry.lastKiller);
            moveCache[entry.lastKiller] = (ABMoveHashEntry) moveTable.getOrCreate(hash);

            v = checkPosition(parent, domState, entry, moveCache[entry.lastKiller], depth, isFriend, range, parentLine, v, entry.lastKiller);
            if(range.maxValue <= range.minValue)
            {
                return entry.setHistory(searchDepth, depth, v, minV, maxV);
            }
        }

        // getOrder leaves out the moves already searched above, because it marks bestMove and
        // lastKiller under the same flags.
        moveOrder = getOrder(domState, posCache, moveCache, entry, lastMove, range, depth);

        int effectiveDepth = depth;
        int count = 0;
        boolean scoutingEnabled = false;

        for(int mV : moveOrder)
        {
            moveIndex = mV;
            long moveHash  = domState.relativeActionHash(moveIndex);
            //get the move entry
            if(moveCache[moveIndex] == null)
            {
                moveCache[moveIndex] = (ABMoveHashEntry) moveTable.getOrCreate(moveHash);
            }

            ABMoveHashEntry mvEntry = moveCache[moveIndex];
            // Every try bumps butterflyValue, and a cutoff below takes it back and adds to
            // histValue; with useButterflies on, a move tried 5 times with 3 cutoffs ends at
            // butterflyValue 2 and histValue 3.
            mvEntry.butterflyValue++;

            int lastMin = range.minValue;

            // Scout: every move after the first gets a probe with window (range.minValue,
            // range.minValue + 1) on its own Range, and only a result strictly inside the full
            // window earns a full-window search.
            if(useScout && scoutingEnabled)
            {
                Range smallR = new Range(range.minValue, range.minValue + 1);

                int testV = checkPosition(parent, domState, entry, mvEntry, effectiveDepth, isFriend, smallR, parentLine, v, moveIndex);

                if(testV > range.minValue && testV < range.maxValue)
                {
                    v = checkPosition(parent, domState, entry, mvEntry, effectiveDepth, isFriend, range, parentLine, v, moveIndex);
                }

                v = isFriend ? Math.max(v, testV) : Math.min(v, testV);
            }
            else
            {
                v = checkPosition(parent, domState, entry, mvEntry, effectiveDepth, isFriend, range, parentLine, v, moveIndex);
            }

            // From here on the scout probe applies, so only the first move in the order is always
            // searched with the full window.
            scoutingEnabled = true;

            // LMR: count rises on each of the first four moves, and after the fourth, later moves
            // go to checkPosition at depth + 2, so their children start at depth + 3 and reach the
            // horizon two plies sooner. A reduced move that raises range.minValue is searched
            // again at full depth.
            if(useLMR)
            {
                if(lastMin != range.minValue && depth != effectiveDepth)
                {
                    //a good move was found, so re-search the move
                    v = checkPosition(parent, domState, entry, mvEntry, depth, isFriend, range, parentLine, v, moveIndex);
                }
                else if(++count > 3)
                {
                        effectiveDepth = depth + 2;
                }
            }

            //check for a cutoff point
            if(range.maxValue <= range.minValue)
            {
                // The window has closed, so remaining moves are skipped; this move becomes the
                // position's killer and the counterMove of the move that led here, stored by its
                // relative hash.
                if(useButterflies)
                {
                    mvEntry.histValue++;
                    mvEntry.butterflyValue--;
                }

                entry.lastKiller = moveIndex;
                if(lastMove != null)
                {
                    lastMove.counterMove = moveHash;
                }

                return entry.setHistory(searchDepth, depth, v, minV, maxV);
            }
        }
        
        // Reached only when every ordered move was searched without a cutoff.
        report(range.minValue, range.maxValue, depth);

        return entry.setHistory(searchDepth, depth, v, minV, maxV);
    }

    /**
     * Builds the search order in priority bands: the previous pv match, the stored best move, the
     * killer, moves whose cutoffs outnumber their plain tries, and counter moves of the previous
     * move. Every remaining move follows in game or random order, which may be re-sorted first.
     * isInList keeps each move index in the result at most once and also keeps out moves already
     * searched by alphabeta under failFast or overKill. A moveLimit above 0 truncates the result.
     */
    private int[] getOrder(ChessAlphaBetaGame domState, ABPosHashEntry[] posCache, ABMoveHashEntry[] moveCache, ABPosHashEntry entry, ABMoveHashEntry lastMove, Range range, int depth) throws TimeoutException
    {
        int actionCount             = domState.numActions();
        boolean[] isInList          = new boolean[actionCount];
        int[] results               = new int[actionCount];
        int pos                     = 0;
        int[] order;

        if(useGameOrder)
        {
            order = domState.recommendedMoveOrder(activePlayer, searchDepth, depth, -1);
        }
        else
        {
            // With game order off, the remaining moves come from a random permutation of all
            // indices drawn from the shared rand.
            order = FastMaths.randomPermutation(rand, actionCount);
        }

        if(this.failFast && entry.bestMove >= 0 && entry.bestMove < actionCount)
        {
            isInList[entry.bestMove] = true;
        }

        if(this.overKill && entry.lastKiller >= 0 && entry.lastKiller < actionCount)
        {
            isInList[entry.lastKiller] = true;
        }

        // The child hash of move mv is currentHash ^ relativeActionHash(mv), matching the
        // deltaHash that checkPosition stores in each Line.
        long currentHash = domState.hash();

        // addAllPv tests a move against every ply of the pv, not just this depth; dhashes hold
        // move deltas and hashes hold the states reached.
        if(this.addAllPv)
        {
            for(int mv = 0; mv < actionCount; mv++)
            {
                if(isInList[mv])
                {
                    continue;
                }

                long mvHash = domState.relativeActionHash(mv);

                for(int d = 0; d < pv.moves.length; d++)
                {
                    if(pv.dhashes[d] == mvHash || pv.hashes[d] == (mvHash ^ currentHash))
                    {
                        results[pos++] = mv;
                        isInList[mv] = true;
                        break;
                    }
                }
            }
        }
        else if(pv != null && pv.moves != null && depth < pv.moves.length)
        {
            // Only the pv entry for this ply is tested; a move matches by its hash delta or by the
            // state it reaches, so a different move reaching the same position also counts.
            for(int mv = 0; mv < actionCount; mv++)
            {
                if(isInList[mv])
                {
                    continue;
                }

                long mvHash = domState.relativeActionHash(mv);

                if(pv.dhashes[depth] == mvHash || pv.hashes[depth] == (mvHash ^ currentHash))
                {
                    results[pos++] = mv;
                    isInList[mv] = true;
                }
            }     
        }  

        if(this.useBestMoves)
        {
            int bestReponse = entry.bestMove;
            if(bestReponse >= 0 && bestReponse < isInList.length && !isInList[bestReponse])
            {
                results[pos++] = bestReponse;
                isInList[bestReponse] = true;
            }
        }

        if(this.useKillers)
        {
            int bestK = entry.lastKiller;
            if(bestK >= 0 && bestK < isInList.length && !isInList[bestK])
            {
                results[pos++] = bestK;
                isInList[bestK] = true;
            }
        }

        if(this.useButterflies)
        {
            for(int mv : order)
            {
                if(isInList[mv])
                {
                    continue;
                }

                //check the history as well, if the current seen value is better than any previously known one then use it now
                long mvHash = domState.relativeActionHash(mv);
                if(moveCache[mv] == null)
                {
                    moveCache[mv] = (ABMoveHashEntry)moveTable.getOrCreate(mvHash);
                }

                // A move is promoted when its cutoffs exceed its tries that ended without one,
                // e.g. 2 tries with 2 cutoffs leaves butterflyValue 0 < histValue 2.
                if(moveCache[mv].butterflyValue < moveCache[mv].histValue)
                {
                    results[pos++] = mv;
                    isInList[mv] = true;
                }
            }
        }

        if(this.useMoveCounters && lastMove != null)
        {
            for(int mv : order)
            {
                if(isInList[mv])
                {
                    continue;
                }

                long mvHash = domState.relativeActionHash(mv);
                // A counter move is one whose relative hash equals the hash stored by the last
                // cutoff that followed lastMove.
                if(mvHash == lastMove.counterMove)
                {
                    results[pos++] = mv;
                    isInList[mv] = true;
                }
            }
        }

        // weights is indexed by move index and shared by the sort blocks below; a move without a
        // cached child entry keeps the value an earlier block gave it, or 0.
        int[] weights = null;

        //do we sort the list by the perspecitve score of the move (absolute) ?
        if(this.useAbsoluteScoreOrdering)
        {
            // Absolute ordering weights each cached child by the negated raw heuristic of the root
            // owner (heuristicSelf); each enabled block sorts order again in turn.
            if(weights == null)
            {
                weights = new int[results.length];
            }

            for(int mv : order)
            {
                if(isInList[mv])
                {
                    continue;
                }

                if(posCache[mv] == null)
                {
                    posCache[mv] = (ABPosHashEntry) positionTable.getNoCreate(currentHash ^ domState.relativeActionHash(mv));
                }

                if(posCache[mv] != null)
                {
                    weights[mv] = -posCache[mv].heuristicSelf;
                }
            }

            FastMaths.insertionWeightSort(weights, order);
        }

        if(this.fullOrdering)
        {
            // fullOrdering weights each cached child by its negated stored combined heuristic
            // instead.
            if(weights == null)
            {
                weights = new int[results.length];
            }

            for(int mv : order)
            {
                if(isInList[mv])
                {
                    continue;
                }

                if(posCache[mv] == null)
                {
                    posCache[mv] = (ABPosHashEntry) positionTable.getNoCreate(currentHash ^ domState.relativeActionHash(mv));
                }

                if(posCache[mv] != null)
                {
                    weights[mv] = -posCache[mv].heuristicValue;
                }
            }

            FastMaths.insertionWeightSort(weights, order);
        }

        if(this.useHistoryOrder)
        {
            // The history weight is butterflyValue minus histValue; e.g. 5 tries with 3 cutoffs
            // gives 2 − 3 = −1.
            if(weights == null)
            {
                weights = new int[results.length];
            }

            for(int mv : order)
            {
                if(isInList[mv])
                {
                    continue;
                }

                long mvHash = domState.relativeActionHash(mv);

                if(moveCache[mv] == null)
                {
                    moveCache[mv] = (ABMoveHashEntry)moveTable.getOrCreate(mvHash);
                }

                weights[mv] = moveCache[mv].butterflyValue - moveCache[mv].histValue;
            }

            FastMaths.insertionWeightSort(weights, order);
        }

        //do we do any IID searches to acquire an IID move?
        if(useIID && pos == 0 && depth + 3 < searchDepth)
        {
            // IID runs only when no priority band placed a move and more than three plies remain.
            // Each remaining move is searched on a copy at depth + 3, two plies shallower than a
            // normal child, and weighted by its negated score; these searches also write to the
            // tables and can throw TimeoutException.
            if(weights == null)
            {
                weights = new int[results.length];
            }

            for(int mv : order)
            {
                if(isInList[mv])
                {
                    continue;
                }

                //construct the next state
                ChessAlphaBetaGame nextState = domState.deepCopy();
                ActionInstance ai = (ActionInstance) domState.generateActions().get(mv);
                nextState.applyActionOrIndex(mv, ai);

                int score = alphabeta(null, nextState, depth + 3, null, null, range.minValue, range.maxValue);

                weights[mv] = -score;
            }

            FastMaths.insertionWeightSort(weights, order);
        }

        //add all remaining orders
        for(int mv : order)
        {
            if(isInList[mv])
            {
                continue;
            }

            // The remaining moves are appended in the final order of the order array.
            results[pos++] = mv;
        }

        if(this.moveLimit > 0)
        {
            // Example: with 30 legal moves and moveLimit 8, only the first 8 entries are kept, and
            // the priority bands count toward the limit.
            return Arrays.copyOf(results, Math.min(moveLimit, pos));
        }
        else
        {
            return Arrays.copyOf(results, pos);
        }
    }

    /**
     * Plays one move on a copy, searches the child one ply deeper with the current window and the
     * move's entry as lastMove, then folds the score into v and narrows range in place; callers
     * read both the returned v and the updated range. When the window closes it returns before
     * merging, so parentLine only takes the line of a new best move that did not cause a cutoff.
     */
    private int checkPosition(AlphaBetaNode parent, ChessAlphaBetaGame domState, ABPosHashEntry entry, ABMoveHashEntry moveEntry, int depth, boolean isFriend, Range range, Line parentLine, int parentV, int moveIndex) throws TimeoutException
    {
        int v = parentV;

        //construct the next state
        ChessAlphaBetaGame nextState = domState.deepCopy();
        //try each action explicitly
        ActionInstance ai = (ActionInstance) domState.generateActions().get(moveIndex);
        nextState.applyActionOrIndex(moveIndex, ai);

        // The iteration count before the child search; the difference afterwards is the subtree's
        // leaf count, which is added to the root child's visits.
        int its = this.iterations;

        //create a child line holding the move, the resulting state hash and the hash change caused by the move
        long deltaHash = nextState.hash() ^ domState.hash();
        Line myLine = new Line(moveIndex, nextState.hash(), deltaHash);

        // The child call gets a null parent, so nodes are only ever created for root children.
        int score = alphabeta(null, nextState, depth + 1, myLine, moveEntry, range.minValue, range.maxValue);

        if(parent != null)
        {
            updateChild(parent, domState.getOwner(), nextState, moveIndex, this.iterations - its, score, range);
        }

        // The comparison is strict: a tie keeps the earlier move, and entry.bestMove changes only
        // for a strictly better score.
        boolean newLine = isFriend && score > v || !isFriend && score < v;

        if(newLine)
        {
            v = score;
            entry.bestMove = moveIndex;
        }

        // Example for a friend node with range (10, 40): a score of 25 sets v and minValue to 25;
        // a later 45 sets minValue to 45, which is ≥ maxValue 40, so the caller stops.
        if(isFriend && v > range.minValue)
        {
            range.minValue = v;
        }

        if(!isFriend && v < range.maxValue)
        {
            range.maxValue = v;
        }

        if(range.maxValue <= range.minValue)
        {
            return v;
        }

        if(newLine && parentLine != null)
        {
            //merge the found line up into the parent
            parentLine.merge(myLine);
        }

        return v;
    }

    private void updateChild(AlphaBetaNode parent, int owner, ChessAlphaBetaGame state, int idx, int its, int score, Range range)
    {
        // Creates the root child lazily at index idx, then overwrites its value for the current
        // searchDepth and adds the subtree's leaf count, so visits accumulate across passes.
        AlphaBetaNode child    = parent.nthChild(idx);
        if(child == null)
        {
            child = new AlphaBetaNode(owner, parent, idx, state.numActions());
            parent.addChild(child);
        }

        child.setValue(score, searchDepth, range.minValue, range.maxValue);
        child.setVisits(child.visits() + its);
    }

    @Override
    public String toString()
    {
        // Example: maxDepth 6, no time limit and the field defaults give "Chess αβ + focqBKd
        // (depth=6)".
        StringBuilder sb = new StringBuilder();
        sb.append("Chess αβ + ");
        sb.append(getFlags());
        sb.append(" (");

        if(this.maxDepth > 0)
        {
            sb.append("depth=").append(this.maxDepth);
        }
        if(searchMaxSeconds > 0)
        {
            if(this.maxDepth > 0)
            {
                sb.append(", ");
            }

            sb.append("t=").append(Definitions.twodp.format(searchMaxSeconds)).append("s");
        }
        sb.append(")");

        return sb.toString();
    }

    private int heuristic(ChessAlphaBetaGame domState, ABPosHashEntry entry, int depth)
    {
        // Every leaf call counts in iterations, cache hits included; a cached nonzero
        // heuristicValue is returned as is, while a stored 0 looks like no entry and is
        // recomputed.
        iterations++;

        if(entry.heuristicValue != 0)
        {
            return entry.heuristicValue;
        }

        ChessAlphaBetaGame d = domState.deepCopy();

        int dpth = depth;

        //do we quiesce the state? i.e. keep searching it till all captures have been resolved
        if(useQuiescence)
        {
            //search one more ply till a stable state is found, i.e. one where nothing can be captured
            while(!d.isStable())
            {
                dpth++;
                int[] order = d.recommendedMoveOrder(activePlayer, this.searchDepth, depth, -1);
                d.applyNthAction(order[0]);

                if(d.isTerminal())
                {
                    return terminalState(d, dpth);
                }
            }
        }

        int scores[] = d.calcHeuristics();
        int score = 0;

        // Index 0 is skipped; with scores {x, 10, 4} and activePlayer 1 the score is 10 − 4 = 6,
        // and for activePlayer 2 it is 4 − 10 = −6.
        for(int p = 1; p < scores.length; p++)
        {
            score += (p == activePlayer) ? scores[p] : -scores[p];
        }

        entry.heuristicValue = score;
        // heuristicSelf keeps the root owner's raw score for useAbsoluteScoreOrdering in getOrder.
        entry.heuristicSelf = scores[activePlayer];

        return score;
    }
    
    private void report(int vMin, int vMax, int depth)
    {
        // Reports are throttled to one per 100 ms and are silent while pv is null, as during the
        // first pass after resetSearch; greatestDepth changes only when a report is sent.
        if(pv != null && pv.moves != null && listener != null && (reportT == -1 || System.currentTimeMillis() - reportT >= 100))
        {
            reportT = System.currentTimeMillis();
            
            greatestDepth = Math.max(greatestDepth, depth);
            
            StringBuilder message = new StringBuilder();
            message.append("its=").append(Formatting.itsDescription(iterations));
            message.append(", score=[").append(Formatting.abValueDescription(vMin)).append("<=v<=").append(Formatting.abValueDescription(vMax));
            message.append(", ply=").append(depth);
            message.append("/").append(greatestDepth);
            listener.reportProgress(message.toString(), Arrays.copyOf(pv.moves, pv.moves.length), depth);

            if(searchMaxSeconds > 0)
            {
                // Elapsed ms divided by budget seconds lands on the 0 to 1000 scale set by
                // startWork, e.g. 2500 ms of a 5 s budget gives 500.
                listener.reportProgress((int)((System.currentTimeMillis() - startT) / searchMaxSeconds));
            }
        }
    }

    @Override
    public void init(Map<String, Object> params)
    {
        // The first group falls back to current field values, so a repeated init keeps earlier
        // settings. Some keys differ from the field names: useCountermoves sets useBestMoves and
        // useHistory sets useButterflies.
        super.init(params);

        Map<String, Object> defaults = defaults();

        useGameOrder        = JSONUtilities.findBoolean(params, "useGameOrder", useGameOrder);
        useBestMoves        = JSONUtilities.findBoolean(params, "useCountermoves", useBestMoves);
        useQuiescence       = JSONUtilities.findBoolean(params, "useQuiescence", useQuiescence);
        failFast            = JSONUtilities.findBoolean(params, "failFast", failFast);
        overKill            = JSONUtilities.findBoolean(params, "overkill", overKill);
        useKillers          = JSONUtilities.findBoolean(params, "useKillers", useKillers);
        fullOrdering        = JSONUtilities.findBoolean(params, "fullOrdering", fullOrdering);
        useButterflies      = JSONUtilities.findBoolean(params, "useHistory", useButterflies);
        useBounds           = JSONUtilities.findBoolean(params, "useBounds", useBounds);
        dontSearchTwice     = JSONUtilities.findBoolean(params, "dontSearchTwice", dontSearchTwice);
        usePVS              = JSONUtilities.findBoolean(params, "usePVS", usePVS);
        useWindowing        = JSONUtilities.findBoolean(params, "useWindowing", useWindowing);
        // The new size takes effect the next time resetSearch builds a position table.
        tableSize           = JSONUtilities.findInt(params, "hashTableSize", defaults());

        // This group falls back to the defaults map, where each value is fixed at false or -1;
        // useAllPv sets addAllPv and nullMove sets useNullMove.
        useHistoryOrder     = JSONUtilities.findBoolean(params, "useHistoryOrder", defaults);
        addAllPv            = JSONUtilities.findBoolean(params, "useAllPv", defaults);
        useNullMove         = JSONUtilities.findBoolean(params, "nullMove", defaults);
        useLMR              = JSONUtilities.findBoolean(params, "useLMR", defaults);
        useETC              = JSONUtilities.findBoolean(params, "useETC", defaults);
        useScout            = JSONUtilities.findBoolean(params, "useScout", defaults);
        useMoveCounters     = JSONUtilities.findBoolean(params, "useMoveCounters", defaults);
        useIID              = JSONUtilities.findBoolean(params, "useIID", defaults);
        prePVpass           = JSONUtilities.findBoolean(params, "prePVpass", defaults);
        moveLimit           = JSONUtilities.findInt(params, "moveLimit", defaults);
        useAbsoluteScoreOrdering = JSONUtilities.findBoolean(params, "useAbsoluteScoreOrdering", defaults);
        persistTables       = JSONUtilities.findBoolean(params, "persistTables", defaults);
    }

    @Override
    public Map<String, Object> defaults()
    {
        // Each key here must match the key read in init; the first group echoes current field
        // values and the rest are fixed constants.
        Map<String, Object> defaults = super.defaults();
        defaults.put("useGameOrder", useGameOrder);
        defaults.put("useCountermoves", useBestMoves);
        defaults.put("useQuiescence", useQuiescence);
        defaults.put("failFast", failFast);
        defaults.put("fullOrdering", fullOrdering);
        defaults.put("overkill", overKill);
        defaults.put("useKillers", useKillers);
        defaults.put("useHistory", useButterflies);
        defaults.put("hashTableSize", tableSize);
        defaults.put("useBounds", useBounds);
        defaults.put("dontSearchTwice", dontSearchTwice);
        defaults.put("useWindowing", useWindowing);
        defaults.put("usePVS", usePVS);
        defaults.put("useHistoryOrder", false);
        defaults.put("useAllPv", false);
        defaults.put("nullMove", false);
        defaults.put("useLMR", false);
        defaults.put("useETC", false);
        defaults.put("useScout", false);
        defaults.put("useMoveCounters", false);
        defaults.put("useIID", false);
        defaults.put("prePVpass", false);
        defaults.put("moveLimit", -1);
        defaults.put("useAbsoluteScoreOrdering", false);
        defaults.put("persistTables", false);

        return defaults;
    }

    private String getFlags()
    {
        // Appends one code per enabled option in a fixed order, plus "[#<N]" for a move limit;
        // toString shows the result.
        StringBuilder sb = new StringBuilder();

        if(this.persistTables)
        {
            sb.append("P");
        }

        if(failFast)
        {
            sb.append("f");
        }

        if(useGameOrder)
        {
            sb.append("o");
        }

        if(useBestMoves)
        {
            sb.append("c");
        }

        if(useQuiescence)
        {
            sb.append("q");
        }

        if(useButterflies)
        {
            sb.append("B");
        }

        if(useKillers)
        {
            sb.append("K");
        }

        if(overKill)
        {
            sb.append("~K");
        }

        if(fullOrdering)
        {
            sb.append("O");
        }

        if(useBounds)
        {
            sb.append("b");
        }

        if(dontSearchTwice)
        {
            sb.append("d");
        }

        if(useWindowing)
        {
            sb.append("w");
        }

        if(usePVS)
        {
            sb.append("P");
        }

        if(useHistoryOrder)
        {
            sb.append("+");
        }

        if(useAbsoluteScoreOrdering)
        {
            sb.append("A");
        }

        if(addAllPv)
        {
            sb.append("a");
        }

        if(useNullMove)
        {
            sb.append("-");
        }

        if(useLMR)
        {
            sb.append("l");
        }

        if(useETC)
        {
            sb.append("e");
        }

        if(useScout)
        {
            sb.append("s");
        }

        if(useMoveCounters)
        {
            sb.append("C");
        }

        if(useIID)
        {
            sb.append("i");
        }

        if(prePVpass)
        {
            sb.append("p");
        }

        if(moveLimit > 0)
        {
            sb.append("[#<").append(moveLimit).append("]");
        }

        return sb.toString();
    }

    @Override
    public EnumSet<SearchTypes> searchTypes()
    {
        // Marks this search as heuristic, tree-based and experimental.
        return EnumSet.of(SearchTypes.HEURISTIC, SearchTypes.TREE, SearchTypes.EXPERIMENTAL);
    }

    @Override
    public Node rootNode()
    {
        return this.rootNode;
    }

    @Override
    public Map<String, Object> stats()
    {
        // Cleared at the start of each continueSearch and filled there through
        // NodeHelper.fillStats once a move is chosen.
        return stats;
    }
}
