/*
 * Replays every logged game record from its stored seed to measure complexity, branching factor,
 * board coverage, move-to-response distance, how often each move is chosen and game length, then
 * stores the results as entries in the inherited config map. doCalculations produces all entries.
 * updateRequired decides whether it must run again by comparing the stored record count with the
 * number of log lines. The paragraph methods read the same keys back to render HTML sections, so
 * key names and value types must match on both sides. Two HashTracker tables count distinct
 * positions and position-action pairs, and the growth of the second across games is extrapolated
 * as a geometric series into a state-space estimate. Histogram and heatmap images are written
 * beside the report file and linked by path.
 */
package aiai.analysis.statistics.report;

import aiai.core.Definitions;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.game.Game;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.logging.Fields;
import aiai.core.utility.FileUtils;
import aiai.core.utility.bitboard.BitBoard;
import aiai.core.utility.json.JSONParserException;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import search.WorkerListener;

/**
 * A collection of statistics describing the stored game records.
 */
public final class HistoricGamesAnalysis extends BaseGameStat {

    /**
     * Config keys written by doCalculations and read back by boardCoverage.
     */
    private static final String MEAN_COVERAGE = "meanCoverage";
    private static final String COVERAGE_HEATMAP = "coverageHeatmap";

    /**
     * Killer or terrible move lists longer than this many characters are replaced by a "too many"
     * note rather than printed.
     */
    private static final int MAX_LIST_LENGTH = 256;
    /**
     * Besides being shown to the reader, this exact text is compared in complexityPara to hide the
     * computational complexity row.
     */
    private static final String INSUFFICIENT_SAMPLES = "Insufficient samples for an estimate.";
    private static final String SATURATED = "Saturation reached - accuracy very high.";
    /**
     * Prefix followed by a percentage built from the last and mean growth of the position-action
     * table.
     */
    private static final String GOOD_COVERAGE = "Sample quality (100 best): ";
    private static final String EXPONENTS = "exponents";
    private static final String BRANCHING = "branching";
    private static final String TURNS = "turns";
    private static final String RECORD_COUNT = "recordCount";
    private static final String DISTINCT_ACTIONS = "distinctActions";
    private static final String BOARD_SIZE = "boardSize";
    private static final String BUTTERFLY_GOOD = "butterflyGood";
    private static final String BUTTERFLY_BAD = "butterflyBad";
    private static final String BUTTERFLY_KILLER = "butterflyKiller";
    private static final String BUTTERFLY_TERRIBLE = "butterflyTerrible";
    private static final String BUTTERFLY_KILLER_LIST = "butterflyKillerList";
    private static final String BUTTERFLY_TERRIBLE_LIST = "butterflyTerribleList";
    /**
     * The three state-space keys are written only when the domain passes DomainUtils.isHashSafe.
     */
    private static final String HASH_STATE_SPACE = "hashStateSpace";
    private static final String HASH_STATE_SPACE_WARNING = "stateSpaceWarning";
    private static final String HASH_STATE_SPACE_LB = "stateSpacelowerBound";
    private static final String MEAN_DISTANCE = "meanResponseDistance";
    private static final String MEAN_DISTANCE_R = "meanResponseDistanceRatio";
    private static final String LENGTH_MEAN = "lengthMean";
    private static final String LENGTH_MODE = "lengthMode";
    private static final String LENGTH_MEDIAN = "lengthMedian";
    private static final String LENGTH_HISTOGRAM = "lengthHistogram";


    /**
     * Instantiate a play report.
     *
     * @param dw The domain.
     * @param parent The parent report.
     * @throws IOException 
     * @throws JSONParserException
     */
    public HistoricGamesAnalysis(DomainWrapper dw, GameReport parent) throws IOException, JSONParserException {
        super(dw, parent);
    }

    @Override
    public void htmlTableOfContents(StringBuilder sb) {
        // Each anchor suffix must match the id of the h2 written by the corresponding section
        // method, or the contents link will not resolve.
        sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("_complexity\">Complexity</a></li>\n");
        sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("_actions\">Move Classification</a></li>\n");
        sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("_coverage\">Board Coverage</a></li>\n");
        sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("_length\">Game Length</a></li>\n");
    }

    /**
     * Sections are emitted in the same order as the table of contents entries.
     */
    @Override
    public void paragraph(StringBuilder report) {
        // Complexity, branching factor, ...
        complexityPara(report);
        // Moves - good, bad, butterfly ...
        movesPara(report);
        // Board coverage - distribution of visits.
        boardCoverage(report);
        // Game length analysis
        gameLength(report);
    }

    private void gameLength(StringBuilder report) {
        report.append("<div class=\"section\">\n");
        report.append("<h2 id=\"").append(getClass().getSimpleName()).append("_length\">Game Length</h2>\n");

        Object hist = config.get(LENGTH_HISTOGRAM);
        if (hist != null) {
            // The stored path is passed through relativeFilename before it is used as the image
            // source.
            String relPath = relativeFilename(hist.toString());
            report.append("<p><img src=\"").append(relPath).append("\"></p>\n");
            report.append("<p class=\"footnote\">Game length frequencies.</p>\n");
        }

        report.append("<table class = \"compact_report\">\n");
        report.append("<tr>");
        report.append("<th>Mean</th>");
        report.append("<td>").append(config.get(LENGTH_MEAN)).append("</td>");
        report.append("</tr>\n");
        
        report.append("<tr>");
        report.append("<th>Mode</th>");
        report.append("<td>").append(config.get(LENGTH_MODE)).append("</td>");
        report.append("</tr>\n");
        
        report.append("<tr>");
        report.append("<th>Median</th>");
        report.append("<td>").append(config.get(LENGTH_MEDIAN)).append("</td>");
        report.append("</tr>\n");
        
        report.append("</table>\n");
        report.append("</div>\n\n");
    }

    private void boardCoverage(StringBuilder report) {
        report.append("<div class=\"section\">\n");
        report.append("<h2 id=\"").append(getClass().getSimpleName()).append("_coverage\">Board Coverage</h2>\n");
        // MEAN_COVERAGE is stored already formatted as a percentage string, so it is appended as
        // is.
        report.append("<p>A mean of ").append(config.get(MEAN_COVERAGE)).append("% of board locations were used per game.</p>\n");

        Object coverage = config.get(COVERAGE_HEATMAP);
        if (coverage != null) {
            String relPath = relativeFilename(coverage.toString());
            report.append("<p><img src=\"").append(relPath).append("\"></p>\n");
            report.append("<p class=\"footnote\">Colour and size show the frequency of visits.</p>\n");
        }
        report.append("</div>\n\n");
    }

    private void movesPara(StringBuilder report) {
        report.append("<div class=\"section\">\n");
        report.append("<h2 id=\"").append(getClass().getSimpleName()).append("_actions\">Move Classification</h2>\n");
        report.append("<table class = \"compact_report\">\n");

        report.append("<tr>");
        report.append("<th>Board Size</th>");
        report.append("<td>").append(config.get(BOARD_SIZE)).append("</td>");
        report.append("<td class=\"footnote\">Quantity of distinct board cells</td>");
        report.append("</tr>\n");

        report.append("<tr>");
        report.append("<th>Distinct actions</th>");
        report.append("<td>").append(config.get(DISTINCT_ACTIONS)).append("</td>");
        report.append("<td class=\"footnote\">Quantity of distinct moves (e.g. \"e4\") regardless of position in game tree</td>");
        report.append("</tr>\n");

        // Counts are stored as Long, so they are read through Number rather than cast to Integer.
        int killer = ((Number) config.get(BUTTERFLY_KILLER)).intValue();
        if (killer > 0) {
            report.append("<tr>");
            report.append("<th>Killer moves</th>");
            report.append("<td>").append(killer).append("</td>");

            String killerList = config.get(BUTTERFLY_KILLER_LIST).toString();
            // The limit applies to the length of the comma-separated string, not to the number of
            // moves in it.
            if (killerList.length() <= MAX_LIST_LENGTH) {
                report.append("<td class=\"footnote\">A 'killer' move is selected by the AI more than 50% of the time<br>Killers: ").append(killerList).append("</td>");
            } else {
                report.append("<td class=\"footnote\">A 'killer' move is selected by the AI more than 50% of the time<br>Too many killers to list.</td>");
            }
            report.append("</tr>\n");
        }

        report.append("<tr>");
        report.append("<th>Good moves</th>");
        report.append("<td>").append(config.get(BUTTERFLY_GOOD)).append("</td>");
        report.append("<td class=\"footnote\">A good move is selected by the AI more than the average</td>");
        report.append("</tr>\n");

        report.append("<tr>");
        report.append("<th>Bad moves</th>");
        report.append("<td>").append(config.get(BUTTERFLY_BAD)).append("</td>");
        report.append("<td class=\"footnote\">A bad move is selected by the AI less than the average</td>");
        report.append("</tr>\n");

        // Unlike the killer count, the terrible count and list tolerate being absent, and the row
        // appears only when both exist and the count is positive.
        Number tct = (Number) config.get(BUTTERFLY_TERRIBLE);
        Object tlo = config.get(BUTTERFLY_TERRIBLE_LIST);
        int terrible = tct == null ? 0 : tct.intValue();
        if (tlo != null && terrible > 0) {
            report.append("<tr>");
            report.append("<th>Terrible moves</th>");
            report.append("<td>").append(config.get(BUTTERFLY_TERRIBLE)).append("</td>");

            String terribleList = tlo.toString();
            if (terribleList.length() <= MAX_LIST_LENGTH) {
                report.append("<td class=\"footnote\">A terrible move is never selected by the AI<br>Terrible moves: ").append(terribleList).append("</td>");
            } else {
                report.append("<td class=\"footnote\">A terrible move is never selected by the AI<br>Too many terrible moves to list.</td>");
            }
            report.append("</tr>\n");
        }
        
        // The ratio stays zero when no game had two successive moves with a target cell, and the
        // row is then omitted; the stored fraction is scaled by 100 for display.
        Double distR = (Double) config.get(MEAN_DISTANCE_R);
        if (distR != null && distR > 0) {
            report.append("<tr>");
            report.append("<th>Response distance%</th>");
            report.append("<td>").append(Definitions.twodp.format(100.0*distR)).append("%</td>");
            report.append("<td class=\"footnote\">Distance from move to response / maximum board distance; a low value suggests a game is tactical rather than strategic.</td>");
            report.append("</tr>\n");
        }

        // This counts every log line, including records that doCalculations skipped because they
        // were empty or failed to replay.
        int count = parent.getLoglines().size();
        report.append("<tr><th>Samples</th><td>").append(count).append("</td>");
        report.append("<td class=\"footnote\">Quantity of logged games played</td></tr>\n");

        report.append("</table>\n");
        report.append("</div>\n\n");
    }

    private void complexityPara(StringBuilder report) {
        report.append("<div class=\"section\">\n");
        report.append("<h2 id=\"").append(getClass().getSimpleName()).append("_complexity\">Complexity</h2>\n");

        report.append("<table class = \"compact_report\">\n");
        // Each complexity row is written only if doCalculations stored its key.
        Double turns = (Double) config.get(TURNS);
        if (turns != null) {
            report.append("<tr>");
            report.append("<th>Game length</th>");
            report.append("<td>").append(Definitions.twodp.format(turns.doubleValue())).append("</td>");
            report.append("<td class=\"footnote\">&nbsp;</td>");
            report.append("</tr>\n");
        }

        Double branching = (Double) config.get(BRANCHING);
        if (branching != null) {
            report.append("<tr>");
            report.append("<th>Branching factor</th>");
            report.append("<td>").append(Definitions.twodp.format(branching.doubleValue())).append("</td>");
            report.append("<td class=\"footnote\">&nbsp</td>");
            report.append("</tr>\n");
        }

        Double complexity = (Double) config.get(EXPONENTS);
        if (complexity != null) {
            report.append("<tr>");
            report.append("<th>Complexity</th>");
            report.append("<td>10^").append(Definitions.twodp.format(complexity.doubleValue())).append("</td>");
            report.append("<td class=\"footnote\">Based on game length and branching factor</td>");
            report.append("</tr>\n");
        }

        Object warningObject = config.get(HASH_STATE_SPACE_WARNING);
        Double stateSpace = (Double) config.get(HASH_STATE_SPACE);
        // The row needs both the warning text and the estimate, and a domain whose initial state,
        // checked on a deep copy, is hash-safe.
        if (warningObject != null && stateSpace != null && DomainUtils.isHashSafe(dw.initialState().deepCopy())) {
            String warning = warningObject.toString();
            // An empty warning (the default), the saturation text or the coverage text all show
            // the row; the estimate is shown as a base-10 exponent, e.g. 250000 positions becomes
            // 10^ followed by about 5.40.
            if (!INSUFFICIENT_SAMPLES.equals(warning)) {
                report.append("<tr>");
                report.append("<th>Computational Complexity</th>");
                report.append("<td>10^").append(Definitions.twodp.format(Math.log10(stateSpace.doubleValue()))).append("</td>");
                report.append("<td class=\"footnote\">").append(warning).append("</td>");
                report.append("</tr>\n");

            }
        }

        int count = parent.getLoglines().size();
        report.append("<tr><th>Samples</th><td>").append(count).append("</td>");
        report.append("<td class=\"footnote\">Quantity of logged games played</td></tr>\n");

        report.append("</table>\n");
        // The method footnote is shown only for hash-safe domains, where the state-space estimate
        // can exist.
        if (DomainUtils.isHashSafe(dw.initialState().deepCopy())) {
            report.append("<p class=\"footnote\">" + "Computational complexity (where present) is an estimate of the game tree reachable through actual play. "
                    + "For each game in  turn, Ai Ai marks the positions reached in a hashtable, then counts the number of new moves added to the table. "
                    + " Once all moves are applied, it treats this sequence as a geometric progression and calculates the sum as n-> infinity.</p>\n");
        }
        report.append("</div>\n\n");
    }

    /**
     * Because the stored count excludes records that were skipped (empty or failed replays), any
     * such record keeps the old count below the log line count, and this returns true on every
     * call.
     */
    @Override
    protected boolean updateRequired() {
        // If there is no count, then we need to perform an update anyway.
        if (!config.containsKey(RECORD_COUNT)) {
            return true;
        }

        // Increasing count means we don't have all the logged games.
        int oldCount = ((Number) config.get(RECORD_COUNT)).intValue();
        if (oldCount < parent.getLoglines().size()) {
            return true;
        }

        // Okay - do nothing.
        return false;
    }

    /**
     * The order of the values must match headers(): the exponent sum under "State Space", then
     * branching factor, then game length.
     */
    @Override
    protected List<String> results() {
        // Complexity estimates (average exponents & branching factor)
        List<String> results = new ArrayList<>();
        results.add(Definitions.twodp.format(((Double) config.get(EXPONENTS)).doubleValue()));
        results.add(Definitions.twodp.format(((Double) config.get(BRANCHING)).doubleValue()));
        results.add(Definitions.twodp.format(((Double) config.get(TURNS)).doubleValue()));
        return results;
    }

    @Override
    protected List<String> headers() {
        List<String> headers = new ArrayList<>();
        headers.add("State Space");
        headers.add("Branching Factor");
        headers.add("Game Length");
        return headers;
    }

    /**
     * This statistic has no tunable parameters; incoming values are ignored and params returns a
     * fresh empty map.
     */
    @Override
    public void setParams(Map<String, Object> params) { }

    @Override
    public Map<String, Object> params() {
        return new HashMap<>();
    }

    /**
     * Track 'butterfly' moves.
     */
    class Butterfly {
        final String notation;
        int hits = 0;
        int misses = 0;

        public Butterfly(String notation, int hits, int misses) {
            this.notation = notation;
            this.hits = hits;
            this.misses = misses;
        }
    }

    @Override
    protected void doCalculations(WorkerListener listener) {
        // All of these statistics are over every action in every turn, or an
        // approximation on them.
        // * For each turn, the search space is the set of actions available
        // * For each turn, the resultant state space is the set of actions available, combined with actions in the search space.
        // n.b. the set of actions should be considered distinct within each turn
        //   (otherwise an 'action' would derive from all that happened in the past)
        int maxRecordCount = parent.getLoglines().size();

        listener.startWork(maxRecordCount);
        listener.reportProgress("Played history analysis (" + maxRecordCount + " records)");

        // cellCount sizes every per-cell array so cell ids can index them directly, while the live
        // cell count is the denominator for coverage.
        int cellCount = ((Game) (dw.domain())).topology().cellCount();
        int liveCells = ((Game) (dw.domain())).topology().liveCells().length;
        // visited holds position hashes and seen holds position-action hashes; seen gets 2^27
        // slots on boards above 100 cells, otherwise 2^22.
        HashTracker visited = new HashTracker(22);
        HashTracker seen = new HashTracker(cellCount <= 100 ? 22 : 27);
        Set<String> distinctActions = new HashSet<>();

        Map<String, Butterfly> butterflies = new HashMap<>();

        double aggExp = 0, aggBF = 0, aggTurns = 0, aggCoverage = 0, aggDist = 0;
        // Visit totals per cell over all games; the running maximum later normalises them into the
        // range 0 to 1 for the heatmap.
        double[] aggregateVisits = new double[cellCount];
        double aggregateVisitMax = 0;

        // Entry i is how much the seen table grew (its size() including collisions) during the
        // i-th successfully replayed game.
        long[] newGrowth = new long[maxRecordCount];
        int oldSetSize = 0;

        // Histogram indexed by game length; lengths at or beyond the last index are clamped into
        // the last bucket.
        int[] gameLengths = new int[DomainUtils.maxGameLength(dw.domain(), 1000)];
        // Starting at 1 means the response distance ratio never divides by zero, even if every
        // distance table is all zeros.
        int maxDistance = 1;

        int recordCount = 0;
        for (Map<Fields, Object> gameInfo : parent.getLoglines()) {
            try {
                int[] history = (int[]) gameInfo.get(Fields.Moves);
                // Empty histories are skipped without touching any statistic or recordCount.
                if (history == null || history.length == 0) {
                    continue;
                }

                // For example, with 1000 buckets a 40-move game increments bucket 40 and a
                // 1500-move game increments bucket 999. This happens before replay, so a record
                // that fails later still stays in the histogram.
                gameLengths[Math.min(history.length, gameLengths.length - 1)]++;

                // A fresh domain built from the recorded seed reproduces the starting position, so
                // replaying the move indices retraces the logged game.
                long seed = (long) gameInfo.get(Fields.Seed);
                Domain dom = dw.newInstance(seed);
                Topology t = ((Game) dom).topology();
                // Distances are rebuilt from each game's own topology, and maxDistance keeps the
                // largest seen in any game.
                int[][] distances = distances(t);
                maxDistance = Math.max(maxDistance, max(distances));

                // For each turn:
                int[] visits = new int[cellCount];
                // Number of distinct cells touched in this game, used for coverage.
                int hits = 0;
                double sumBF = 0, exp = 0;

                // Target cell of the previous move, -1 before the first move or when the previous
                // move had no target.
                int lastTo = -1;
                int sumDistance = 0, distCount = 0;
                for (int mv : history) {

                    // Count of turns is game length.
                    // Count of actions is branching factor, i.e. sum of available actions at this state for that particular turn.
                    // Distinct (h + h(a)) quantity is state space, i.e. count of distinct positions.
                    // Distinct (h) quantity is state space, i.e. count of distinct positions.
                    visited.add(dom.hash());

                    int numActions = dom.numActions();
                    // A recorded turn with no legal actions cannot be replayed; the exception is
                    // caught below and the whole record skipped, although statistics already
                    // updated for it remain.
                    if (numActions == 0) {
                        throw new UnsupportedOperationException("Invalid game record for " + dom.name() + ". 0 moves available at turn " + dom.historyCount() + ", seed=" + Long.toHexString(seed) + ", History=" + Arrays.toString(history));
                    }

                    // Summing log10 of each turn's choices gives log10 of their product, e.g.
                    // turns with 20, 30 and 10 actions give 1.30 + 1.48 + 1.00 = about 3.78.
                    exp += Math.log10(numActions);

                    // Branching factor is the mean of moves available.
                    sumBF += numActions;
                    
                    for (int n = 0; n < numActions; n++) {
                        // XOR of position hash and relative action hash makes one entry per
                        // position-action pair; this and the action label are recorded before the
                        // forced move check, so single-choice turns still count here.
                        seen.add(dom.hash() ^ dom.relativeActionHash(n));
                        String label = dom.actionDescription(n);
                        distinctActions.add(label);
                        
                        // Track butterflies against the turns presented.
                        if (numActions <= 1) {
                            continue; // no point tracking forced moves.
                        }
                        
                        Butterfly butterfly = butterflies.get(label);
                        if (butterfly == null) {
                            butterfly = new Butterfly(label, 0, 0);
                            butterflies.put(label, butterfly);
                        }
                        // Every offered action gains a miss, and the chosen one turns that miss
                        // into a hit, so each offer adds exactly one to hits or misses.
                        butterfly.misses++;
                        if (n == mv) {
                            butterfly.misses--;
                            butterfly.hits++;
                        }
                    }

                    // Mark which cell(s) are visited by this move.
                    ActionInstance ai = (ActionInstance) dom.generateActions().get(mv);

                    // Only add distinct cells from the origin/target. That is - a move like "j6 j7",
                    // is just the cells 'j6' and 'j7', not 'j6', 'j6', 'j7', 'j7'
                    int from = ai.fromCell(dom);
                    // Negative or out-of-range cells, such as a move with no origin, are ignored.
                    if (from >= 0 && from < visits.length) {
                        // The post-increment test is true only on the first touch of a cell in
                        // this game, so a move from j6 to j7 adds two to hits, but revisiting j6
                        // later adds nothing.
                        if (visits[from]++ == 0) {
                            hits++;
                        }
                        aggregateVisits[from]++;
                        aggregateVisitMax = Math.max(aggregateVisitMax, aggregateVisits[from]);
                    }

                    int to = ai.toCell(dom);
                    if (to >= 0 && to < visits.length) {
                        if (visits[to]++ == 0) {
                            hits++;
                        }
                        aggregateVisits[to]++;
                        aggregateVisitMax = Math.max(aggregateVisitMax, aggregateVisits[to]);

                        // Adds the BFS step count from the previous move's target to this one's,
                        // e.g. targets three steps apart add 3; the first move has no predecessor
                        // and adds nothing.
                        if (lastTo >= 0) {
                            sumDistance += distances[lastTo][to];
                            distCount++;
                        }
                    }
                    lastTo = to;

                    // Update the state - ready for the next turn.
                    dom.applyNthAction(mv);
                }

                // Records the final position, which the loop never hashes because it hashes before
                // each move.
                visited.add(dom.hash());
                
                // For example, if seen reported 1200 before this game and 1350 after, this game's
                // growth is 150.
                newGrowth[recordCount++] = seen.size() - oldSetSize;
                oldSetSize = seen.size();

                // Average the metrics out ready for aggregation.
                aggExp += exp;
                // Branching is averaged per game first, then averaged again over games below, so
                // each game weighs equally regardless of length.
                aggBF += sumBF / history.length;
                aggTurns += history.length;
                if (distCount > 0) {
                    aggDist += (double) sumDistance / distCount;
                }
                // Fraction of live cells touched, e.g. 30 distinct cells on an 81-cell board adds
                // about 0.37.
                aggCoverage += (double) hits / liveCells;

                listener.reportProgress(recordCount);
            } catch (Exception e) {
                // Records that fail to replay are skipped.
                e.printStackTrace();
            }
        }

        System.out.println("Seen size: " + seen.size + ", collisions: " + seen.collisions);
        System.out.println("Visited size: " + visited.size + ", collisions: " + visited.collisions);

        // Statistics on length
        int max = 0, count = 0, sum = 0, median = 0, medianCt = 0;
        int[] modes = new int[1000];
        int modeCt = 0, most = 0;
        // Bucket 0 is skipped because empty histories never reach the histogram.
        for (int len = 1; len < gameLengths.length; len++) {
            int ct = gameLengths[len];
            if (ct <= 0) {
                continue;
            }
            // With an even total, a bucket whose running count ends exactly at half holds the
            // lower middle value; the next bucket that crosses half holds the upper. For lengths
            // 10, 10, 20, 30 this adds 10 then 20, giving 15.
            if (count + ct == recordCount / 2 && (recordCount & 1) == 0) {
                median += len;
                medianCt++;
            }
            // The bucket that crosses half holds the median; for lengths 10, 20, 30 the half mark
            // is 1 and bucket 20 crosses it.
            if (count <= recordCount / 2 && count + ct > recordCount / 2) {
                median += len;
                medianCt++;
            }
            // A higher count restarts the mode list and an equal count extends it, e.g. counts 3,
            // 5, 5 at lengths 10, 12, 15 give "[12, 15]".
            if (ct > most) {
                modeCt = 0;
                modes[modeCt++] = len;
                most = ct;
            } else if (ct == most) {
                modes[modeCt++] = len;
            }
            // Ends as the longest length with a non-zero count, used to trim the histogram.
            max = len;
            sum += ct * len;
            count += ct;

        }
        double meanLength = count == 0 ? 0 : (double) sum / (double) count;
        double meanMedian = medianCt == 0 ? 0 : (double) median / (double) medianCt;
        String mode = Arrays.toString(Arrays.copyOf(modes, modeCt));
        config.put(LENGTH_MEAN, Definitions.twodp.format(meanLength));
        config.put(LENGTH_MODE, mode);
        // The median is stored as a Double, while the mean is stored as a formatted string and the
        // mode as a bracketed list.
        config.put(LENGTH_MEDIAN, meanMedian);

        try {
            // Trailing empty buckets are dropped; bucket 0 stays as the first column. This also
            // creates the report folder the heatmap is written into below.
            File lengthFile = saveLengthHistogram(Arrays.copyOf(gameLengths, max + 1));
            config.put(LENGTH_HISTOGRAM, lengthFile.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            Color[] colours = new Color[cellCount];
            double[] hits = new double[cellCount];
            // Visited cells are scaled against the busiest cell, e.g. 50 visits against a maximum
            // of 200 gives 0.25; unvisited cells keep a null colour and zero.
            for (int cell = 0; cell < cellCount; cell++) {
                if (aggregateVisits[cell] > 0) {
                    aggregateVisits[cell] = aggregateVisits[cell] / aggregateVisitMax;
                    colours[cell] = heatColour((float) aggregateVisits[cell]);
                    hits[cell] = 1;
                }
            }

            Drawer drawer = dw.domain().getDrawer(parent.imageWidth, parent.imageHeight, DomainUtils.displayFlags(dw));
            BufferedImage bi = drawer.renderOver(colours, aggregateVisits, false);

            File folder = reportFile.getParentFile();
            // The file name depends only on the domain name, so each run replaces the previous
            // heatmap.
            File imgFile = new File(folder, FileUtils.sanitiseFileName(dw.domain().name() + "_coverMap.png"));
            ImageIO.write(bi, "png", imgFile);

            config.put(COVERAGE_HEATMAP, imgFile.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Now we have all the stats, average them
        aggExp /= recordCount;
        aggBF /= recordCount;
        aggTurns /= recordCount;
        aggCoverage /= recordCount;
        aggDist /= recordCount;

        // and store them for future use.
        config.put(RECORD_COUNT, Long.valueOf(recordCount));
        config.put(EXPONENTS, aggExp);
        config.put(BRANCHING, aggBF);
        config.put(TURNS, aggTurns);
        config.put(MEAN_DISTANCE, aggDist);
        // Normalised by the largest BFS distance seen in any game's topology.
        config.put(MEAN_DISTANCE_R, aggDist / maxDistance);
        config.put(MEAN_COVERAGE, Definitions.twodp.format(100.0 * aggCoverage));
        config.put(DISTINCT_ACTIONS, Long.valueOf(distinctActions.size()));
        config.put(BOARD_SIZE, Long.valueOf(liveCells));

        if (DomainUtils.isHashSafe(dw.initialState().deepCopy())) {
            // Treat the diminishing returns as a progression:
            //  a = first element, r = ratio.
            // Summing the progression requires us to calculate r & a:
            newGrowth = Arrays.copyOf(newGrowth, Math.max(1, recordCount));
            double first = newGrowth[0];
            double last = newGrowth[newGrowth.length - 1];
            double ssSum = 0;
            for (long val : newGrowth) {
                ssSum += val;
            }
            double mean = ssSum / newGrowth.length;

            // state space lower bound
            config.put(HASH_STATE_SPACE_LB, ssSum);

            // default
            config.put(HASH_STATE_SPACE, ssSum);
            config.put(HASH_STATE_SPACE_WARNING, "");

            // When growth is falling, r is taken as (last/first) raised to 1/n and the series
            // a/(1-r) extrapolates it. For example, first 1000, last 100 and 10 games give r of
            // about 0.794 and an estimate of about 4860.
            if (last > 0 && last < first && last < mean) {
                // ratio
                double rn = last / first;

                // log:
                double nLogR = Math.log(rn);
                double logR = nLogR / newGrowth.length;

                // ratio
                double r = Math.exp(logR);

                // Sum of the infinite geometric progression.
                double extrapolated = first / (1 - r);

                // And save the output
                config.put(HASH_STATE_SPACE, extrapolated);
                config.put(HASH_STATE_SPACE_WARNING, GOOD_COVERAGE + Definitions.twodp.format(100.0 * (1 - (last / mean))));
            } else if (last == 0) {
                config.put(HASH_STATE_SPACE_WARNING, SATURATED);
                config.put(HASH_STATE_SPACE, ssSum);
            } else {
                config.put(HASH_STATE_SPACE_WARNING, INSUFFICIENT_SAMPLES);
            }
        }

        // Classify each action by how often it was chosen.
        int good = 0, bad = 0, killers = 0, terrible = 0;
        StringBuilder bestList = new StringBuilder();
        StringBuilder worstList = new StringBuilder();
        for (Butterfly butterfly : butterflies.values()) {
            // Good means the hit rate hits/(hits+misses) beats 1/aggBF, the uniform choice rate.
            // For example, with mean branching 20, 6 hits in 100 offers gives 120 > 100.
            if (aggBF * butterfly.hits > (butterfly.hits + butterfly.misses)) {
                good++;
            } else {
                bad++;
            }

            // A killer is chosen on more than half of the turns in which it is offered.
            if (butterfly.hits > butterfly.misses) {
                killers++;
                bestList.append(bestList.length() > 0 ? "," : "").append(butterfly.notation);
            }
            // Every Butterfly gets a hit or miss when created, so zero hits here means offered at
            // least once and never chosen.
            if (butterfly.hits == 0 && butterfly.misses > 0) {
                terrible++;
                worstList.append(worstList.length() > 0 ? "," : "").append(butterfly.notation);
            }
        }
        config.put(BUTTERFLY_GOOD, Long.valueOf(good));
        config.put(BUTTERFLY_BAD, Long.valueOf(bad));
        config.put(BUTTERFLY_KILLER, Long.valueOf(killers));
        config.put(BUTTERFLY_TERRIBLE, Long.valueOf(terrible));
        config.put(BUTTERFLY_KILLER_LIST, bestList.toString());
        config.put(BUTTERFLY_TERRIBLE_LIST, worstList.toString());

        listener.endWork("Historic games analysis complete.");
    }

    /**
     * Cells unreachable from a source stay 0, so they never raise the maximum.
     */
    private static int max(int[][] distances) {
        int max = Integer.MIN_VALUE;
        for (int[] row : distances) {
            for (int val : row) {
                max = Math.max(max, val);
            }
        }
        return max;
    }

    /**
     * Margin m is w/100 with integer division, and columns are at least one pixel wide, so many
     * lengths can make the image wider than w. Bar heights scale so the tallest bucket fills the
     * height inside the margins. For example, w 800 gives m 8 and 100 lengths give columns about
     * 7.84 wide.
     */
    private static BufferedImage lengthHistogram(int w, int h, int[] lengths) {
        double m = w / 100;
        double colWidth = Math.max(1, (w - m - m) / lengths.length);
        double width = colWidth * lengths.length;

        int maxCount = 1;
        for (int l : lengths) {
            maxCount = Math.max(maxCount, l);
        }

        double colHeight = (h - m - m) / maxCount;
        double height = colHeight * maxCount;

        BufferedImage bi = new BufferedImage((int) (width + m + m), (int) (height + m + m), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();

        g2d.setColor(Colours.SILVER.getColour());
        g2d.fillRect(0, 0, bi.getWidth(), bi.getHeight());

        g2d.setColor(Colours.BLACK.getColour());
        for (int midx = 0; midx < lengths.length; midx++) {
            int x1 = (int) (m + (colWidth * midx));
            // Bars grow up from the bottom margin, with at least one pixel height so empty buckets
            // still leave a visible stub.
            int y1 = (int) (bi.getHeight() - m - Math.max(1, (int) (lengths[midx] * colHeight)));

            g2d.fillRect(
                    x1,
                    y1,
                    (int) colWidth,
                    (int) Math.max(1, lengths[midx] * colHeight));
        }
        g2d.dispose();
        return bi;
    }

    /**
     * Creates the report folder if needed; the coverage heatmap written later in doCalculations
     * relies on this having run first.
     */
    private File saveLengthHistogram(int[] lengths) throws IOException {
        BufferedImage bi = lengthHistogram(parent.histogramWidth, parent.histogramHeight, lengths);

        File folder = reportFile.getParentFile();
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File imgFile = new File(folder, FileUtils.sanitiseFileName(dw.domain().name()) + "_lengths.png");
        ImageIO.write(bi, "png", imgFile);
        return imgFile;
    }

    /**
     * Fixed-size hash table with no probing: the slot is the low bits of the hash and a zero slot
     * means empty. A different hash landing in a used slot is not stored but counted as a
     * collision, so repeats of that hash count again each time. Adding a hash of 0 writes 0 back,
     * so the slot still looks empty and size grows on every such add.
     */
    class HashTracker {

        public final int SIZE;
        public final int MASK;

        final long[] hashes;
        int collisions = 0;
        int size = 0;

        public HashTracker(int sizeIndex) {
            // For example, sizeIndex 22 gives 4,194,304 slots (about 32 MiB of longs) and 27 gives
            // 134,217,728 slots (1 GiB).
            this.SIZE = 1 << sizeIndex;
            this.MASK = SIZE - 1;
            this.hashes = new long[SIZE];
        }

        public void add(long hash) {
            int key = (int) (hash & MASK);
            if (hashes[key] == 0) {
                hashes[key] = hash;
                size++;
            } else if (hashes[key] != hash) {
                collisions++;
            }
        }

        /**
         * Distinct stored hashes plus every collision, an approximation of the distinct count.
         */
        public int size() {
            return size + collisions;
        }
    }

    /**
     * Runs a breadth-first search from each live cell, using the array as a queue read from its
     * front. Distances are neighbour steps; a cell's distance to itself, to unreachable cells, and
     * every entry in rows of non-live cells stay 0. The table holds cellCount squared ints.
     */
    private static int[][] distances(Topology t) {
        int[][] distances = new int[t.cellCount()][t.cellCount()];
        for (int cell : t.liveCells()) {
            BitBoard visited = new BitBoard(t.cellCount());
            int[] stack = new int[t.cellCount()];
            int top = 0;
            stack[top++] = cell;
            visited.set(cell);

            for (int pos = 0; pos < top; pos++) {
                int next = stack[pos];
                // Every cell reached from this one is one step further than it, which is correct
                // because the queue is processed in order of distance.
                int nextD = distances[cell][next] + 1;
                for (int ncell : t.neighbours()[next]) {
                    if (!visited.get(ncell)) {
                        visited.set(ncell);
                        distances[cell][ncell] = nextD;
                        stack[top++] = ncell;
                    }
                }
            }
        }

        return distances;
    }

    @Override
    public boolean isGameConsumer() {
        return true;
    }

}
