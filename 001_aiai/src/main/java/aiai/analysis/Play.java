/*
 * Runs one game between search engines, applying every move to a set of parallel game states, and
 * returns statistics for each player. The main play overload first replays an optional fixed move
 * history, then random opening moves. It then loops: it picks the state, search and opening table
 * for the side to move, takes a book move or else a search result, records iteration, timing,
 * depth, hash-table and branching data into the shared PlayStats, and applies the chosen notation
 * to every state. Errors end the game early with a flag set. Otherwise the game is logged unless
 * logging is off.
 */
package aiai.analysis;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.logging.GameLogger;
import aiai.core.logging.StatsLogger;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import search.Search;
import search.book.openings.OpeningTable;
import search.hash.HashTable;
import search.node.AlphaBetaNode;
import search.node.Node;
import search.node.SolvingNode;

public class Play
{
    /**
     * Per-game record filled by play. Most arrays are indexed by search slot (player number minus
     * one, or zero when a slot is shared), and the move list is filled up to moveCount.
     */
    public static final class PlayStats extends StatsLogger.Stats
    {
        /**
         * Initial length of the per-move arrays. depths and aiEvaluation stay this long, while
         * storeMove grows moves and moveNames beyond it.
         */
        private static final int MAX_MOVES_TO_TRACK = 100;
        
        public boolean[] aiFatalError;
        public boolean domFatalError;
        public long[] move3its;
        public double[] move3secs;
        public double[] sumDepth;
        public int[] aiEvaluation;
        public int[][] depths;
        
        public int[] moves;
        public String[] moveNames;
        public int moveCount;
        
        /**
         * Returns 1 or 2 for the player whose Monte Carlo score from player 1's view is positive
         * or negative. It returns 0 for a draw or for any game flagged with a fatal error, so
         * failed games never count as wins. Only search slots 0 and 1 are checked.
         */
        public int winner(Domain endState)
        {
            if (domFatalError || aiFatalError[0] || (aiFatalError.length > 1 && aiFatalError[1]))
                return 0;
            float score = endState.mcScore(1);
            if (score > 0) return 1;
            if (score < 0) return 2;
            return 0;
        }
        
        /**
         * Must run before any other use, since every array starts null. count is the larger of the
         * state and search array lengths in play. aiEvaluation is one row for the whole game, not
         * one per player.
         */
        public void init(int count)
        {
            aiFatalError = new boolean[count];
            move3its = new long[count];
            move3secs = new double[count];
            sumDepth = new double[count];
            sumIts = new long[count];
            sumSecs = new double[count];
            aiNames = new String[count];
            tableSize = new int[count];
            misses = new long[count];
            requests = new long[count];
            records = new long[count];
            samples = new int[count];
            depths = new int[count][MAX_MOVES_TO_TRACK];
            aiEvaluation = new int[MAX_MOVES_TO_TRACK];
            moves = new int[MAX_MOVES_TO_TRACK];
            moveNames = new String[MAX_MOVES_TO_TRACK];
        }
        
        /**
         * Zero entries mark moves with no recorded depth, and sorting puts them first. Example:
         * 100 slots with 10 nonzero depths gives ignored 90 and midx = 99 - 5 = 94, the upper
         * middle of indices 90 to 99. With no depths recorded, midx is 99 and the result is 0.
         */
        public int getMedianDepth(int player)
        {
            int[] depth = this.depths[player].clone();
            Arrays.sort(depth);
            int ignored = 0;
            for (int i = 0; i < depth.length; i++)
                if (depth[i] == 0)
                    ignored++;
            
            int midx = depth.length - 1 - (depth.length - ignored)/2;
            return depth[midx];
        }
        
        /**
         * Doubles both arrays when full (100, 200, 400...), keeping moves and moveNames the same
         * length so that index moveCount matches in each.
         */
        public void storeMove(int move, String notation)
        {
            if (moveCount >= moves.length)
            {
                moves = Arrays.copyOf(moves, moves.length * 2);
                moveNames = Arrays.copyOf(moveNames, moveNames.length * 2);
            }

            moveNames[moveCount] = notation;
            moves[moveCount++] = move;
        }
    }
    
    /**
     * Plays from the states as given, with no opening book and no history, and with logging on.
     */
    public final static PlayStats play(int randomMovesAtStart, Domain[] domains, Search[] searches)
    {
        return play(null, randomMovesAtStart, null, domains, searches, false);
    }
    
    public final static PlayStats play(OpeningTable[] openingTable, int randomMovesAtStart, int[] history, Domain[] domains, Search[] searches,
            boolean strictOpening)
    {
        return play(openingTable, randomMovesAtStart, history, domains, searches, strictOpening, true);
    }
    
    /**
     * Same as the logging overload but never writes to the game or stats logs.
     */
    public final static PlayStats playNoLogging(OpeningTable[] openingTable, int randomMovesAtStart, int[] history, Domain[] domains, Search[] searches,
            boolean strictOpening)
    {
        return play(openingTable, randomMovesAtStart, history, domains, searches, strictOpening, false);
    }
    
    public final static PlayStats play(OpeningTable[] openingTable, int randomMovesAtStart, int[] history, Domain[] domains, Search[] searches,
            boolean strictOpening, boolean logGames)
    {
        PlayStats stats = new PlayStats();
        // Sized by the larger array so that both didx and sidx stay in range.
        stats.init(Math.max(domains.length, searches.length));
        for (int i = 0; i < searches.length; i++)
            stats.aiNames[i] = searches[i].getClass().getCanonicalName();
        long startTime = System.nanoTime();
        // Checked before history and random moves are applied, so only games that began with an
        // empty history are written to the game log.
        boolean isFullGame = domains[0].historyCount() == 0;
        try
        {
            applyHistory(history, domains, stats);
            applyRandomMoves(randomMovesAtStart, domains, stats);
    
            while (!domains[0].isTerminal())
            {
                // Get the search and domain for the player whose turn it is.
                int player = domains[0].getOwner();
                // Players are numbered from 1. When there are fewer states or searches than
                // players, slot 0 serves every side; for example, one search with player 2 to move
                // gives sidx 0.
                int didx = player <= domains.length ? player - 1 : 0;
                int sidx = player <= searches.length ? player - 1 : 0;
                Domain d = domains[didx];
                Search s = searches[sidx];
                OpeningTable ot = (openingTable == null) ? null : openingTable[player <= openingTable.length ? player - 1 : 0];
                
                // Perform the search, incorporating some exception handling / debugging information.
                String action;
                try
                {
                    // A book move, when found and in range, replaces the search for this turn, so
                    // this move's statistics come from the search's last earlier run.
                    action = findMove(d, ot, strictOpening);
                    if (action == null)
                        action = s.search(null, d, null);
                }
                catch (Throwable e)
                {
                    // A failing search ends the game at once. The partial stats are returned
                    // without logging, and winner will report 0.
                    stats.aiFatalError[sidx] = true;
                    e.printStackTrace();
                    stats.playoutTime = System.nanoTime() - startTime;
                    return stats;
                }
                
                // Store relevant statistics.
                Integer its;
                // Records the iteration count and seconds of the first move from the third ply on
                // for each search slot. This happens once only, since later moves see a nonzero
                // value.
                if (stats.gameLength >= 2 && (its = (Integer) s.stats().get("Iterations")) != null)
                    if (stats.move3its[sidx] == 0)
                    {
                        stats.move3its[sidx] = its;
                        stats.move3secs[sidx] = (Double) s.stats().get("Seconds");
                    }
                // Hash counters are summed over moves while tableSize is overwritten. samples
                // counts the moves that contributed, so averages can be formed later.
                HashTable te = SearchUtils.getTable(s);
                if (te != null)
                {
                    stats.tableSize[sidx] = te.table.length;
                    stats.misses[sidx] += te.misses;
                    stats.requests[sidx] += te.requests;
                    stats.records[sidx] += te.records;
                    stats.samples[sidx]++;
                }

                boolean isSolved = false;
                Node root = s.rootNode();
                if (root instanceof AlphaBetaNode)
                {
                    AlphaBetaNode abn = (AlphaBetaNode) root;
                    // Values beyond these bounds denote a proven win or loss.
                    isSolved = abn.value < -1063741823 || abn.value > 1063741823;
                    if (stats.gameLength < stats.aiEvaluation.length)
                    {
                        Integer searchScore;
                        if ((searchScore = (Integer) s.stats().get("searchScore")) != null)
                            stats.aiEvaluation[stats.gameLength] = searchScore;
                    }
                }
                else if (root instanceof SolvingNode)
                {
                    isSolved = ((SolvingNode) root).isKnown();
                }
                
                // Moves at proven positions are left out of the iteration, time and depth totals,
                // so quick solved searches do not skew averages.
                if (!isSolved)
                {
                    if ((its = (Integer) s.stats().get("Iterations")) != null)
                    {
                        stats.sumIts[sidx] += its;
                        stats.sumSecs[sidx] += (Double) s.stats().get("Seconds");
                    }
                    Integer depth;
                    if ((depth = (Integer) s.stats().get("Depth")) != null)
                    {
                        stats.sumDepth[sidx] += depth;
                        // Per-move depth is kept only for the first 100 plies, while sumDepth
                        // keeps counting past that.
                        if (stats.gameLength < stats.depths[sidx].length)
                            stats.depths[sidx][stats.gameLength] = depth;
                    }
                }
                
                int actionCount = d.numActions();
                // Adds log10 of each branching factor, so a move with 10 choices adds 1 and forced
                // moves add nothing.
                if (actionCount > 1)
                    stats.gameTreeComplexityEstimate += Math.log10(actionCount);
                stats.actionCount += actionCount;

                // The index is taken from domains[0] before the move is applied, since it names a
                // choice in the current position.
                stats.storeMove(DomainUtils.actionIndex(domains[0], action), action);
                // Apply the move.
                for (int idx = 0; idx < domains.length; idx++)
                    DomainUtils.applyAction(domains[idx], action);
                stats.gameLength++;
            }
        }
        catch (Exception e)
        {
            // Any other exception, including those raised while replaying history or random moves,
            // is treated as a state error. The states and moves so far are printed for diagnosis.
            e.printStackTrace();

            for (Domain d: domains)
                if (d != null)
                    System.out.println(d.toString());
            System.out.println(Arrays.toString(Arrays.copyOf(stats.moveNames, stats.moveCount)));
            
            // Error has occurred ...
            stats.domFatalError = true;
            stats.playoutTime = System.nanoTime() - startTime;
            return stats;
        }
        stats.playoutTime = System.nanoTime() - startTime;
        if (logGames)
        {
            try
            {
                if (isFullGame)
                    GameLogger.addToLog(domains[0], Arrays.copyOf(stats.moves, stats.moveCount));
                StatsLogger.addToStats(domains[0], stats);
            }
            catch (Exception e)
            {
                // Logging failures are silently ignored.
            }
        }
        return stats;
    }

    /**
     * randomMovesAtStart is a target for total history length, so moves already replayed from
     * history count toward it. A trial on a deep copy, with its own random choices, first checks
     * whether a swap could arise in that span. If so, no random moves are played at all; otherwise
     * random indices are drawn on domains[0] and applied by notation to every state.
     */
    private static void applyRandomMoves(int randomMovesAtStart, Domain[] domains, PlayStats stats)
    {
        Domain copy = domains[0].deepCopy();
        while (copy.historyCount() < randomMovesAtStart && !copy.isTerminal())
        {
            if (DomainUtils.canSwap(copy))
                // No random moves are applied if a swap could occur during them.
                return;
            int idx = ThreadLocalRandom.current().nextInt(copy.numActions());
            copy.applyNthAction(idx);
        }

        while (domains[0].historyCount() < randomMovesAtStart && !domains[0].isTerminal())
        {
            int idx = ThreadLocalRandom.current().nextInt(domains[0].numActions());
            String notation = domains[0].actionDescription(idx);
            stats.storeMove(idx, notation);
            for (Domain d: domains)
            {
                DomainUtils.applyAction(d, notation);
                // Action lists are regenerated after each move so that numActions and
                // actionDescription reflect the new position on the next pass.
                d.generateActions();
            }
        }
    }

    /**
     * History entries are action indices into domains[0]. Each is turned into notation there and
     * applied by notation to every state, so states with a different action order stay in step.
     * Null means no history.
     */
    private static void applyHistory(int[] history, Domain[] domains, PlayStats stats)
    {
        if (history == null)
            return;
        for (int mv: history)
        {
            String notation = domains[0].actionDescription(mv);
            stats.storeMove(mv, notation);
            for (Domain d: domains)
            {
                DomainUtils.applyAction(d, notation);
                d.generateActions();
            }
        }
    }

    /**
     * Returns null when there is no table or the book gives an id outside 0..numActions-1, such as
     * a negative id, and the caller then runs the search. strictOpening chooses the table's best
     * move rather than a good one.
     */
    private static String findMove(Domain d, OpeningTable ot, boolean strictOpening)
    {
        if (ot == null)
            return null;
        int moveId = strictOpening ? ot.findBestMoveFrom(d) : ot.findGoodMoveFrom(d);
        if (moveId >= 0 && moveId < d.numActions())
        {
            String actionDescription = d.actionDescription(moveId);
            System.out.println("Opening at #" + (1 + d.historyCount()) + ": " + actionDescription);
            return actionDescription;
        }
        return null;
    }
    
    /**
     * The game is played on the caller's domains, so callers read the result from them. One
     * search plays every side.
     */
    public final static PlayStats play(Search s, int randomMovesAtStart, Domain... domains)
    {
        return play(randomMovesAtStart, domains, new Search[] {s});
    }
    
    /**
     * All searches act on this one state, taking turns by player number.
     */
    public final static PlayStats play(int randomMovesAtStart, Domain d, Search... searches)
    {
        return play(randomMovesAtStart, new Domain[] {d}, searches);
    }
}
