/*
 * Runs one thread's share of a parallel alpha-beta search in which all workers share one
 * ParallelSearchContext. startNegamax reads the depth and window published in the context, calls
 * negamax from the root, and on success calls finishPass, which bumps the context counter so other
 * workers' passes become outdated. negamax uses the shared position table for stored bounds and
 * searches the hash move first. It then orders the remaining moves and makes two passes, the first
 * skipping moves another thread has announced through startingSearch. Leaves are scored by
 * terminalState, or by heuristic, which plays moves forward until the position is stable.
 */
package search.parallel;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.utility.ClassDescription;

import java.util.Arrays;

import search.Heuristic;
import search.WorkerListener;
import search.ab.Range;
import search.ab.TimeoutException;
import search.node.AlphaBetaNode;
import search.util.Formatting;

/** This is a search worker for Parallel AB. Several workers share a ParallelSearchContext and search the same
 * position in parallel, deepening iteratively until a timeout, a stop request or the maximum depth is reached. */
@ClassDescription(desc = "αβ")
public final class ParallelABWorker {
    // variables for coordinating multiple threads:
    private static final int RECHECK_DEPTH = 0;
    private final WorkerListener listener;
    private final ParallelSearchContext searchContext;

    /** Time stamp for when the search started */
    private final long startT;

    /** Time stamp for when the search should stop */
    private final long stopT;

    /** Maximum search depth, no limit if 0 or less */
    private final int maxDepth;

    /** Name for this worker */
    private final String name;

    /**
     * Depth of the current pass, copied from the context at pass start; distToLeaf in negamax is
     * measured against it.
     */
    private int searchDepth;
    /**
     * Snapshot of the context's updateCounter taken at pass start; negamax compares it at depth 2
     * and deeper, and finishPass rejects it once another worker has published.
     */
    private int contextCheck;

    /** Last timestamp when progress was reported */
    private long reportT = -1;

    /** Maximum search depth observed thus far, to support relative depth in search listeners */
    private int greatestDepth;

    /** Number of iterations completed by this worker */
    public int iterations;

    /** When this flag is true, the thread won't print debug to System.out */
    private final boolean quietMode;

    /**
     * Incremented each time a pass is abandoned with OutdatedSearchException.
     */
    public int restartCount;
    /**
     * The root position and its owner; getPV walks the principal variation from a copy of
     * reportDomain, and activePlayer is passed to recommendedMoveOrder.
     */
    private Domain reportDomain;
    private int activePlayer;

    /** Pass in which moves searched by other threads may be deferred */
    private static final int ALLOW_DEFER = 0;

    /** Pass in which all remaining moves are searched */
    private static final int FILL_IN_GAPS = 1;

    /**
     * Thread.currentThread() here is the constructing thread, so the name is given to whichever
     * thread builds the worker.
     */
    public ParallelABWorker(final ParallelAB parent, final ParallelSearchContext searchContext,
            final WorkerListener listener, final String name, final boolean quietMode) {
        this.searchContext = searchContext;
        this.listener = listener;
        startT = parent.startT;
        stopT = parent.stopT;
        maxDepth = parent.maxDepth;
        this.name = name;
        this.quietMode = quietMode;
        Thread.currentThread().setName(name);
        greatestDepth = 0;
    }

    /** Runs iterative-deepening AB search from the given position until it times out, is stopped or reaches the
     * maximum depth.
     * 
     * @param domain
     *            - starting position
     * @throws Exception */
    public void startNegamax(final Domain domain) throws Exception {
        try {
            // Kept fixed at the root so each progress report can replay the principal variation
            // from the start.
            reportDomain = domain.deepCopy();
            activePlayer = domain.getOwner();
            // With maxDepth 0 or less, only a timeout or a stop request ends the loop; with
            // maxDepth 3, passes run until searchDepth becomes 4.
            while (maxDepth <= 0 || searchDepth <= maxDepth) {
                int iterationsBefore = iterations;
                try {
                    final Domain domState = domain.deepCopy();
                    // The counter is read before depth and window, so a publish that lands between
                    // the reads leaves a mismatch and the pass is dropped at its first check.
                    contextCheck = searchContext.updateCounter;
                    searchDepth = searchContext.depth;
                    final Range range = new Range(searchContext.alpha, searchContext.beta);
                    final long start = System.currentTimeMillis();
                    long lastSearchT = 0;
                    // After any finishPass the window is the full range -1073741823..1073741823.
                    int score = negamax(searchContext.getRootNode(), domState, 0, range.minValue, range.maxValue);
                    lastSearchT = System.currentTimeMillis() - start;
                    // Throws OutdatedSearchException if another worker already finished this pass;
                    // that is handled below as a restart rather than counted as completed.
                    searchContext.finishPass(contextCheck, searchDepth, score, range.minValue, range.maxValue, iterations);
                    if (!quietMode) {
                        System.out.println(name + " completed depth " + searchDepth + " first in " + lastSearchT
                                + "ms and " + iterationsBefore + " iterations!");
                    }
                    searchDepth++;
                } catch (final TimeoutException timeout) {
                    if (!quietMode) {
                        System.out.println(name + " timed out");
                    }
                    // The finally block still counts down the latch, but the clean-exit message is
                    // skipped.
                    return;
                } catch (final OutdatedSearchException outdated) {
                    if (!quietMode) {
                        System.out.println(name + " restarted at depth " + searchDepth + " after " + iterationsBefore
                                + " iterations");
                    }
                    // The loop goes on; the next iteration re-reads the depth and window the other
                    // worker published.
                    restartCount++;
                }
            }
        } finally {
            // Runs on every exit path, including exceptions from the domain, so whoever waits on
            // the latch is released.
            searchContext.countDown();
        }
        if (!quietMode) {
            System.out.println(name + " made a clean exit");
        }
    }

    /** Negamax search of a position, returning its value
     * 
     * @param parent
     *            - AlphaBetaNode containing the value of this move
     * @param domState
     *            - Domain of the game
     * @param depth
     *            - Current ply from the root of the search
     * @throws search.ab.TimeoutException */
    public int negamax(final AlphaBetaNode parent, final Domain domState, final int depth, final int minV,
            final int maxV) throws Exception {
        // The time limit applies only when stopT is later than startT; an equal or earlier stop
        // time means no limit.
        if (stopT > startT && System.currentTimeMillis() > stopT) {
            throw new TimeoutException();
        }
        // A stop request reuses TimeoutException so startNegamax ends this worker the same way.
        if (listener != null && listener.isStopRequested()) {
            throw new TimeoutException();
        }
        // On a slot collision this is a temporary entry, so values stored in it are not kept.
        final ABParallelPosHashEntry entry = searchContext.getPosition(domState.hash());
        // Plies left in this pass; for example searchDepth 5 at depth 2 gives 3.
        final int distToLeaf = searchDepth - depth;
        // The root and first ply skip the stored-value lookup, so root moves are searched again
        // each pass and updateChild records them; checkLastVisit returns Integer.MIN_VALUE when
        // nothing usable is stored.
        if (depth >= 2) {
            final int last = entry.checkLastVisit(searchDepth, depth, minV, maxV);
            if (last != Integer.MIN_VALUE) {
                return last;
            }
            // Staleness is checked only here, so a worker notices a newly published pass at its
            // next node at depth 2 or deeper.
            if (contextCheck != searchContext.updateCounter) {
                throw new OutdatedSearchException();
            }
        }
        // Terminal positions are tested before the depth limit, so a game end at the horizon
        // scores as a win, loss or draw.
        if (domState.isTerminal()) {
            return entry.setHistory(searchDepth, depth, terminalState(domState, depth), minV, maxV);
        }
        if (depth == searchDepth) {
            return entry.setHistory(searchDepth, depth, heuristic(domState, entry, depth), minV, maxV);
        }
        final Range range = new Range(minV, maxV);
        // v starts at the same magnitude as an immediate loss; terminalState at depth 1 or more
        // returns a higher value, so a searched move can replace it.
        int v = -1073741823, bestResponse = entry.getBestMove();
        // order hash move first
        if (bestResponse >= 0 && bestResponse < domState.numActions()) {
            v = checkPosition(parent, domState, entry, depth, range, v, bestResponse);
            if (range.maxValue <= range.minValue) {
                return entry.setHistory(searchDepth, depth, v, minV, maxV);
            }
        }
        final int[] order = getOrder(domState, entry, depth, bestResponse);
        int deferred = 0;
        // This is a way to defer moves that are currently be searched in another thread
        for (int i = 0; i <= FILL_IN_GAPS; i++) {
            for (int oidx = 0; oidx < order.length; oidx++) {
                final int moveIndex = order[oidx];
                // Searched moves are marked negative (-2 - move) so the second pass does not repeat them.
                if (order[oidx] < 0) {
                    continue;
                }
                // Mixes the position hash with the move's hash to name this edge in the shared
                // lock array.
                final long mvHash = (domState.hash() ^ domState.relativeActionHash(moveIndex));
                if (i == ALLOW_DEFER && searchContext.deferMove(mvHash, distToLeaf)) {
                    deferred++;
                    continue;
                }
                // Once a move was deferred, another thread may have finished this position
                // meanwhile, so the table is checked again before going on.
                if (deferred > 0 && distToLeaf >= 0) {
                    final int last = entry.checkLastVisit(searchDepth, depth, minV, maxV);
                    if (last != Integer.MIN_VALUE) {
                        return last;
                    }
                }
                // The move is announced before its search and released after, so other threads
                // defer it while it runs.
                searchContext.startingSearch(mvHash, distToLeaf);
                v = checkPosition(parent, domState, entry, depth, range, v, moveIndex);
                searchContext.finishedSearch(mvHash, distToLeaf);
                order[oidx] = -2 - moveIndex;
                // Only first-pass cutoffs return here and update the move statistics.
                if (i == ALLOW_DEFER && range.maxValue <= range.minValue) {
                    // Each move searched earlier in this pass without causing the cutoff gets
                    // butterflyValue raised; getOrder later puts moves whose histValue exceeds
                    // butterflyValue ahead of the rest.
                    for (int j = 0; j < oidx; j++) {
                        if (order[j] >= 0) {
                            continue;
                        }
                        // Decodes the mark: -5 becomes move 3.
                        final int mv = -2 - order[j];
                        final long hash = domState.relativeActionHash(mv);
                        final ABParallelMoveHashEntry mvEntry = searchContext.getMove(hash);
                        mvEntry.butterflyValue++;
                    }
                    final long hash = domState.relativeActionHash(moveIndex);
                    final ABParallelMoveHashEntry mvEntry = searchContext.getMove(hash);
                    mvEntry.histValue++;
                    entry.setLastKiller(moveIndex);
                    return entry.setHistory(searchDepth, depth, v, minV, maxV);
                }
            }
        }
        // Reached only when no cutoff returned early.
        report(range.minValue, range.maxValue, depth);
        return entry.setHistory(searchDepth, depth, v, minV, maxV);
    }

    /**
     * Searches one move on a copy and folds its score into v and range; range.minValue is raised
     * in place, so the caller sees the narrowed window.
     */
    private int checkPosition(final AlphaBetaNode parent, final Domain domState, final ABParallelPosHashEntry entry,
            final int depth, final Range range, int v, final int moveIndex) throws Exception {
        final Domain nextState = domState.deepCopy();
        final ActionInstance action = (ActionInstance) domState.generateActions().get(moveIndex);
        nextState.applyActionOrIndex(moveIndex, action);
        int iterationsBefore = iterations;
        // When the turn passes, the window is mirrored and the score negated; [10, 50] becomes
        // [-50, -10] for the opponent, while the same owner keeps both window and sign.
        final int score = domState.getOwner() == nextState.getOwner() ? negamax(null, nextState, depth + 1,
                range.minValue, range.maxValue) : -negamax(null, nextState, depth + 1, -range.maxValue, -range.minValue);
        // Only the root call passes a non-null parent, so only root moves get child nodes and
        // visit counts from iterations - iterationsBefore.
        if (parent != null) {
            updateChild(parent, domState.getOwner(), nextState, moveIndex, iterations - iterationsBefore, score,
                    searchDepth, range);
        }
        // A better score is recorded as best move even when it cuts off, but the line move and v
        // change only when it does not.
        if (score > v) {
            entry.setBestMove(moveIndex);
            range.minValue = Math.max(range.minValue, score);
            if (range.maxValue <= range.minValue) {
                return score;
            }
            entry.setLineMove(moveIndex);
            v = score;
        }
        return v;
    }

    /**
     * Builds the search order: line move, best move, last killer, then moves whose histValue beats
     * butterflyValue, then the rest of the domain's recommended order.
     */
    private int[] getOrder(final Domain domState, final ABParallelPosHashEntry entry, final int depth, final int bestResponse) {
        // generate recommended move order
        int actionCount = domState.numActions();
        final boolean[] isInList = new boolean[actionCount];
        int[] results = new int[actionCount];
        int pos = 0;
        final int[] order = domState.recommendedMoveOrder(activePlayer, searchDepth, depth, -1);
        // If the recommended order is shorter than the action count, moves it leaves out are
        // marked as already listed and so excluded; with 5 actions and order {2, 0}, only moves 0
        // and 2 remain eligible.
        if (order.length != actionCount) {
            for (int b = 0; b < isInList.length; b++) {
                isInList[b] = true;
            }
            for (final int mv : order) {
                if (mv < isInList.length) {
                    isInList[mv] = false;
                }
            }
        }
        // The hash move was already searched in negamax, so it is kept out of the list.
        if (bestResponse >= 0 && bestResponse < domState.numActions()) {
            isInList[bestResponse] = true;
        }
        int pv = entry.getLineMove();
        if (pv >= 0 && pv < actionCount && !isInList[pv]) {
            results[pos++] = pv;
            isInList[pv] = true;
        }
        int bestReponse = entry.getBestMove();
        if (bestReponse >= 0 && bestReponse < isInList.length && !isInList[bestReponse]) {
            results[pos++] = bestReponse;
            isInList[bestReponse] = true;
        }
        int k = entry.getLastKiller();
        if (k >= 0 && k < actionCount && !isInList[k]) {
            results[pos++] = k;
            isInList[k] = true;
        }
        for (int mv = 0; mv < actionCount; mv++) {
            if (!isInList[mv]) {
                final long mvHash = domState.relativeActionHash(mv);
                final ABParallelMoveHashEntry mvEntry = searchContext.getMove(mvHash);
                if (mvEntry.butterflyValue < mvEntry.histValue) {
                    results[pos++] = mv;
                    isInList[mv] = true;
                }
            }
        }
        for (final int mv : order) {
            if (isInList[mv]) {
                continue;
            }
            results[pos++] = mv;
            isInList[mv] = true;
        }
        // The array is trimmed when some moves were excluded or already searched.
        if (pos == results.length) {
            return results;
        }
        return Arrays.copyOf(results, pos);
    }

    /** Reports the score window and PV to the listener, limiting reports to occur at most once every 100 ms.
     * 
     * @param vMin
     *            - lower bound of the reported value
     * @param vMax
     *            - upper bound of the reported value
     * @param depth
     *            - current ply */
    protected void report(final int vMin, final int vMax, final int depth) {
        // Throttles reports to one every 100 ms; the first call always reports, since reportT
        // starts at -1.
        if (listener != null && (reportT == -1 || System.currentTimeMillis() - reportT >= 100)) {
            reportT = System.currentTimeMillis();
            greatestDepth = Math.max(greatestDepth, depth);
            listener.reportProgress("its=" + Formatting.itsDescription(iterations) + ", score=["
                    + Formatting.abValueDescription(vMin) + "<=v<=" + Formatting.abValueDescription(vMax)
                    + ", ply=" + depth + "/" + greatestDepth, getPV(), depth);
            // Progress is in thousandths of the time budget; 1500 ms elapsed of 3000 gives 500.
            if (stopT > startT) {
                listener.reportProgress((int) ((1000 * (System.currentTimeMillis() - startT)) / (stopT - startT)));
            }
        }
    }

    private int[] getPV() {
        // principalVariation applies moves to the domain it gets, so it receives a copy and
        // reportDomain stays at the root.
        return searchContext.principalVariation(reportDomain.deepCopy());
    }

    private static void updateChild(final AlphaBetaNode parent, final int owner, final Domain state, final int idx,
            final int iterationCount, final int score, final int searchDepth, final Range range) {
        // Workers share the root node, so creating a child and adding visits is done under the
        // parent's monitor.
        synchronized (parent) {
            AlphaBetaNode child = parent.nthChild(idx);
            if (child == null) {
                child = new AlphaBetaNode(owner, parent, idx, state.numActions());
                parent.addChild(child);
            }
            child.setValue(score, searchDepth, range.minValue, range.maxValue);
            child.setVisits(child.visits() + iterationCount);
        }
    }

    /** Tries to convincingly choose a good move in order to evaluate the position
     * 
     * @param domState
     * @return the heuristic value
     */
    protected int heuristic(final Domain domState, final ABParallelPosHashEntry entry, int depth) {
        // iterations counts leaf evaluations, including those answered from the stored value.
        iterations++;
        // A stored value of 0 is treated as absent, so a position worth 0 is evaluated again each
        // time.
        if (entry.getHeuristicValue() != 0) {
            return entry.getHeuristicValue();
        }
        final Domain dom = domState.deepCopy();
        final Heuristic heur = (Heuristic) dom;
        int plyDepth = depth;
        // Plays moves on a copy until the position is stable, taking the table's best move if
        // valid, otherwise the first recommended move, and stopping if neither exists.
        while (!heur.isStable()) {
            int bestMove = -1;
            ABParallelPosHashEntry existing = searchContext.getPosition(dom.hash());
            if (existing != null && existing.getBestMove() >= 0 && existing.getBestMove() < dom.numActions()) {
                bestMove = existing.getBestMove();
            }
            if (bestMove < 0) {
                final int[] recommended = dom.recommendedMoveOrder(activePlayer, searchDepth, depth, -1);
                if (recommended != null && recommended.length > 0) {
                    // make the move
                    bestMove = recommended[0];
                }
            }
            if (bestMove >= 0) {
                plyDepth++;
                dom.applyNthAction(bestMove);
                if (dom.isTerminal()) {
                    final int terminal = terminalState(dom, plyDepth);
                    // terminalState scores from the final position's owner, so it is negated when
                    // that owner differs from the evaluated position's owner.
                    entry.setHeuristicValue(dom.getOwner() == domState.getOwner() ? terminal : -terminal);
                    return entry.getHeuristicValue();
                }
            } else {
                break;
            }
        }
        final int[] scores = heur.calcHeuristics();
        int score = 0;
        // Index 0 is skipped; the owner's score counts positively and every other player's
        // negatively, so owner 1 with scores {_, 40, 25} gives 15.
        for (int p = 1; p < scores.length; p++) {
            score += p == domState.getOwner() ? scores[p] : -scores[p];
        }
        entry.setHeuristicValue(score);
        return score;
    }

    /**
     * Wins and losses are shifted by 100000 per ply: a win at ply 3 gives 1073741823 - 300000, so
     * faster wins and slower losses rank higher; any mcScore outside -1..1 scores as a draw.
     */
    private int terminalState(final Domain domState, int currentDepth) {
        iterations++;
        switch (domState.mcScore(domState.getOwner())) {
        case -1:
            return -1073741823 + currentDepth * 100000;
        case 0:
            return 0;
        case 1:
            return 1073741823 - currentDepth * 100000;
        default:
            return 0;
        }
    }
}
