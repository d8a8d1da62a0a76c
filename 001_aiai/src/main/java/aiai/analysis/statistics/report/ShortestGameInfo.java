/*
 * Runs an iterative-deepening depth-first search from the initial state within a configured time
 * budget. It counts the positions reachable up to each depth and collects move sequences that end
 * in a terminal state at the shallowest depth where any exist. doCalculations sets the deadline in
 * end and calls recurse once per depth; the two share the hash, count and solution fields, and
 * recurse throws to abort a pass once the deadline passes. The results, including animations of up
 * to MAX_SOLUTIONS sampled games, go into config, where paragraph and results read them. Position
 * counts are unique only when the game's positions can be hashed.
 */
package aiai.analysis.statistics.report;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import search.WorkerListener;

/**
 * Details about the shortest possible game
 */
public class ShortestGameInfo extends BaseGameStat {
    /**
     * Exclusive bound on the depths exported by results and headers, giving columns for depths 1
     * to 5.
     */
    private static final int MAX_CONCISE_COLS = 6;

    private static final String LAST_SEARCH_TIME = "lastSearchTime";
    private static final String SEARCH_TIME = "shortestGameSearchTime";
    /**
     * Footnote used when positions cannot be hashed; HASH_SAFE_DISCLAIMER is used when they can.
     */
    private static final String TRANSPOSITIONS_DISCLAIMER = "<p class=\"footnote\">Note: most games do not take board rotation and reflection into consideration.<br/>Multi-part turns could be treated as the same or different depth depending on the implementation.<br/>Counts to depth N include all moves reachable at lower depths.<br/>Zobrist hashes are not available for this game, so transpositions are included in the counts.<br/> </p>";
    private static final String HASH_SAFE_DISCLAIMER = "<p class=\"footnote\">Note: most games do not take board rotation and reflection into consideration.<br/>Multi-part turns could be treated as the same or different depth depending on the implementation.<br/>Counts to depth N include all moves reachable at lower depths.<br/>Inaccuracies may also exist due to hash collisions, but Ai Ai uses 64-bit hashes so these will be a very small fraction of a percentage point.</p>";

    private static final String MAX_SOLUTIONS = "maximumShortestGames";
    private static final String COUNTS = "uniqueCountsByDepth";
    private static final String ANIMATIONS = "animations";
    private static final String SKIPPED = "skipped";
    private static final String SOLUTION_COUNT = "solutionCount";
    private static final String SOLUTION_DEPTH = "solutionDepth";
    private static final String SEARCH_DEPTH = "searchDepth";


    /**
     * Number of terminal sequences found. It is never reset inside doCalculations, so it
     * accumulates over the passes up to the first depth that finds one.
     */
    private long solutionCount = 0;
    private long skipped = 0; // debug
    /**
     * Every distinct position hash reached in the current pass, including positions then pruned;
     * its size is the cumulative unique count for that depth.
     */
    private final Set<Long> hashes = new HashSet<>();
    private final Map<Long, Integer> hashDepths = new HashMap<>(); // hash -> greatest remaining depth explored
    /**
     * Fixed at construction from a deep copy of the initial state. It selects hash-based counting
     * and pruning in recurse, and the headings, footnote and columns used in the output.
     */
    private final boolean isHashSafe;
    /**
     * Wall-clock deadline in milliseconds. doCalculations sets it before the first recurse call,
     * and recurse checks it at every expanded node.
     */
    private long end = 0;
    /**
     * Stays -1 until a pass completes with at least one solution, then holds that pass's depth.
     * recurse counts terminal positions only while it is still -1.
     */
    private int solutionDepth;

    private int visitedCount; // Non-unique


    public ShortestGameInfo(final DomainWrapper dw, final GameReport parent) throws Exception {
        super(dw, parent);
        this.isHashSafe = DomainUtils.isHashSafe(dw.initialState().deepCopy());
    }

    /*-------------------------------------------------------------------------------------------------------------------------------*/
    /* Base class implementation */

    @Override
    public Map<String, Object> params() {
        final Map<String, Object> params = new HashMap<>();
        // Search time is in seconds and must be a Double, because doCalculations and
        // updateRequired cast it with (Double).
        params.put(SEARCH_TIME, 60d);
        params.put(MAX_SOLUTIONS, 12);
        return params;
    }

    @Override
    public void setParams(final Map<String, Object> params) {
        // Only these two keys are copied; a key missing from params is stored as null.
        config.put(SEARCH_TIME, params.get(SEARCH_TIME));
        config.put(MAX_SOLUTIONS, params.get(MAX_SOLUTIONS));
    }

    /*-------------------------------------------------------------------------------------------------------------------------------*/
    /* Output */
    @Override
    public void htmlTableOfContents(final StringBuilder sb) {
        if (isHashSafe) {
            sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("_unique\">Unique Moves by Depth</a></li>\n");
        }
        sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("_shortest\">Shortest Game(s)</a></li>\n");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void paragraph(final StringBuilder report) {
        final List<String> animations = (List<String>) config.get(ANIMATIONS);
        // These keys must already be in config from doCalculations; a missing one makes the size
        // and longValue calls below fail.
        final List<Number> counts = (List<Number>) config.get(COUNTS);
        final long solnCount = ((Number) config.get(SOLUTION_COUNT)).longValue();
        report.append("<div class=\"section\">\n");
        if (isHashSafe) {
            report.append("<h2 id=\"").append(getClass().getSimpleName()).append("_unique\">Unique Positions Reachable at Depth</h2>\n");
        } else {
            report.append("<h2 id=\"").append(getClass().getSimpleName()).append("_unique\">Positions Reachable at Depth (Includes Transpositions)</h2>\n");
        }
        report.append("<table class=\"compact_report\">");
        report.append("<tr>");
        // Column headers are depth indexes starting at 0, whose count is always 1 for the initial
        // position.
        for (int i = 0; i < counts.size(); i++) {
            report.append("<th>").append(i).append("</th>");
        }
        report.append("</tr>");

        report.append("<tr>");
        for (Number ct : counts) {
            report.append("<td>").append(ct).append("</td>");
        }
        report.append("</tr>");
        report.append("</table>");

        report.append(isHashSafe ? HASH_SAFE_DISCLAIMER : TRANSPOSITIONS_DISCLAIMER);
        report.append("</div>\n");

        report.append("<div class=\"section\">\n");
        report.append("<h2 id=\"").append(getClass().getSimpleName()).append("_shortest\">Shortest Game(s)</h2>\n");
        if (animations.size() > 0) {
            // Animation paths are stored absolute; each is made relative to the report's folder
            // for the image source.
            final java.nio.file.Path pathBase = java.nio.file.Paths.get(parent.reportFile.getParent());
            report.append("<p>");
            for (final String filename : animations) {
                final java.nio.file.Path pathAbsolute = java.nio.file.Paths.get(filename);
                final java.nio.file.Path pathRelative = pathBase.relativize(pathAbsolute);
                report.append("<img src=\"").append(pathRelative.toString()).append("\">");
                report.append("&nbsp;");
            }
            report.append("</p>\n");
        }

        if (solnCount > 0) {
            final Number solDepth = (Number) config.get(SOLUTION_DEPTH);
            // A stored depth of -1 means solutions were found only in a pass the time limit cut
            // short, so no shortest depth is claimed. Searched depths start at 1, so 0 never
            // appears.
            if (solDepth.intValue() > 0) {
                report.append("<p>").append(solnCount).append(" solutions found at depth ").append(solDepth).append(".</p>\n");
            } else {
                report.append("<p>").append(solnCount).append(" solutions found - search incomplete.</p>\n");
            }
        } else {
            // SEARCH_DEPTH is the last depth whose pass finished before the deadline.
            report.append("<p>No solutions found to depth ").append(config.get(SEARCH_DEPTH)).append(".</p>\n");
        }
        report.append("</div>\n");
    }

    /*-------------------------------------------------------------------------------------------------------------------------------*/
    /* Analysis method implementations */

    @SuppressWarnings("unchecked")
    @Override
    protected List<String> results() {
        final List<String> results = new ArrayList<>();
        // Without usable hashes the counts include transpositions, so no columns are exported.
        // headers does the same, so both lists stay the same length.
        if (!isHashSafe) {
            return results;
        }
        final List<Number> counts = (List<Number>) config.get(COUNTS);
        // Columns for depths 1 to 5; depths the search did not complete are left blank.
        for (int i = 1; i < MAX_CONCISE_COLS; i++) {
            results.add(i < counts.size() ? counts.get(i).toString() : "");
        }
        return results;
    }

    @Override
    protected List<String> headers() {
        final List<String> headers = new ArrayList<>();
        if (!isHashSafe) {
            return headers;
        }
        for (int i = 1; i < MAX_CONCISE_COLS; i++) {
            headers.add("Positions@depth=" + i);
        }
        return headers;
    }

    @Override
    protected void doCalculations(final WorkerListener listener) {
        // The configured seconds become a millisecond budget; 60.0 gives 60000 ms.
        final double searchTime = (Double) config.get(SEARCH_TIME);
        final long duration = (int) (1000 * searchTime);
        final long start = System.currentTimeMillis();
        end = start + duration;

        // Recursively find and count all games leading to a solution
        final List<String[]> solutions = new ArrayList<>();
        // Index d holds the count for depth d; depths past 999 are searched but not recorded.
        final int[] positionCounts = new int[1000]; // max 1000 levels
        positionCounts[0] = 1;

        listener.startWork((int) searchTime);

        long lastPass = 0;
        int completedDepth = 0;
        solutionDepth = -1; // Not found yet
        try {
            // A new depth starts only if the previous pass's duration still fits before the
            // deadline. With 5 s left and a last pass of 6 s, the loop stops instead of starting a
            // deeper pass.
            for (int depth = 1; System.currentTimeMillis() + lastPass <= end; depth++) {
                System.out.println("Searching to depth " + depth);
                // The hash sets and the visit count describe a single pass, so they are cleared
                // before each depth.
                hashes.clear();
                hashDepths.clear();
                visitedCount = 0;
                final long now = System.currentTimeMillis();
                recurse(solutions, new int[0], new String[0], dw.newInstance(), depth);
                lastPass = System.currentTimeMillis() - now;
                completedDepth = depth;
                // Terminal positions are tested only at the exact target depth, so the first
                // completed pass with a nonzero count fixes the shortest depth.
                if ((solutionCount > 0) && (solutionDepth < 0)) {
                    solutionDepth = depth;
                }

                // Depth 0 is 1, then record the positions reached by this pass
                if (depth < positionCounts.length) {
                    // With hashes this is the number of distinct positions at depths 1 to depth;
                    // without them it is every node expanded in the pass, repeats included.
                    positionCounts[depth] = isHashSafe ? hashes.size() : visitedCount; // visitedCount is non-unique
                }

                listener.reportProgress((int) ((System.currentTimeMillis() - start) / 1000));
            }
        } catch (final Exception e) {
            // Time limit reached, expected exception
        }

        // Get counts for the reachable positions at each depth
        final List<Number> uniques = new ArrayList<>();
        // Only depths whose pass completed are reported; the pass interrupted by the deadline is
        // dropped.
        for (int d = 0; d <= completedDepth && d < positionCounts.length; d++) {
            uniques.add((long) positionCounts[d]);
        }

        final int maxSolutions = ((Number) config.get(MAX_SOLUTIONS)).intValue();
        final List<String> animations = new ArrayList<>();
        if (solutions.size() <= maxSolutions) { // Don't create too many animations
            for (int i = 0; i < solutions.size(); i++) {
                final File solFile = animateGame(i, solutions.get(i));
                animations.add(solFile.getAbsolutePath());
            }
        }

        config.put(COUNTS, uniques);
        config.put(ANIMATIONS, animations);
        config.put(LAST_SEARCH_TIME, searchTime);
        config.put(SKIPPED, skipped);
        config.put(SOLUTION_COUNT, solutionCount);
        // Stored as a long; it is -1 when no pass completed with a solution.
        config.put(SOLUTION_DEPTH, (long) solutionDepth);
        config.put(SEARCH_DEPTH, (long) completedDepth);

        listener.endWork("ShortestGames completed successfully.");
    }


    /**
     * Writes an animation that replays the move descriptions from the initial state, at half the
     * report's image size. The whole name, index included, is sanitised.
     */
    private File animateGame(final int ct, final String[] moves) {
        final File folder = reportFile.getParentFile();
        if (!folder.exists()) {
            folder.mkdirs();
        }
        final File imgFile = new File(folder, FileUtils.sanitiseFileName(dw.domain().name() + "_shortest_" + ct + ".png"));
        DomainUtils.animateMoves(imgFile, dw.initialState(), moves, parent.imageWidth / 2, parent.imageHeight / 2);
        return imgFile;
    }

    /**
     * moves and notation hold the path from the root; depth is the number of moves still to make
     * in this pass.
     */
    private void recurse(final List<String[]> solutions, final int[] moves, final String[] notation, final Domain dom, final int depth) throws Exception {
        // Stop?
        if (depth == 0) {
            // Terminal positions are tested only when the remaining depth reaches zero, since
            // earlier passes covered shallower ones. Once solutionDepth is set, later passes count
            // nothing.
            if (solutionDepth < 0 && dom.isTerminal()) { // Could round out partial
                solutionCount++;
                final int maxSolutions = ((Number) config.get(MAX_SOLUTIONS)).intValue();
                if (solutionCount <= maxSolutions) {
                    solutions.add(notation);
                } else {
                    // Reservoir sampling
                    if (ThreadLocalRandom.current().nextDouble() * solutionCount < maxSolutions) {
                        // The n-th solution replaces a random kept entry with probability
                        // maxSolutions/n. With 12 kept, the 13th is kept with probability 12/13,
                        // so every solution found is equally likely to be in the list.
                        solutions.set(ThreadLocalRandom.current().nextInt(solutions.size()), notation);
                    }
                }
            }
            return;
        }
        // The thrown exception unwinds the whole pass and is caught in doCalculations, which then
        // discards that depth.
        if (end < System.currentTimeMillis()) {
            throw new Exception();
        }
        for (int mv = 0; mv < dom.numActions(); mv++) {

            // Skip passes in the first moves when other actions are available
            if ((dom.numActions() > 1) && (dom.historyCount() < 10)) {
                // generateActions is called for each index and its entry cast to ActionInstance,
                // so its order must match the indexes used by applyNthAction.
                if (((ActionInstance) dom.generateActions().get(mv)).isPass()) {
                    continue;
                }
            }
            // Each child works on a deep copy, so every sibling starts from the unchanged parent
            // position.
            final Domain child = dom.deepCopy();
            final int[] childMoves = Arrays.copyOf(moves, moves.length + 1);
            childMoves[childMoves.length - 1] = mv;
            // Need unchanged [notation] but can't add []
            final String[] childNotation = Arrays.copyOf(notation, notation.length + 1);
            // The description is taken from the parent, before the move is applied to the child.
            childNotation[childNotation.length - 1] = dom.actionDescription(mv);
            child.applyNthAction(mv);
            visitedCount++;
            // A position already reached in this pass with at least as much remaining depth is
            // pruned together with its whole subtree.
            if (isHashSafe) {
                // The hash is added before the prune check, so repeated positions still count
                // toward this depth's unique total.
                hashes.add(child.hash());
                final Integer seenDepth = hashDepths.get(child.hash());
                if (seenDepth != null && seenDepth >= depth - 1) {
                    skipped++;
                    continue;
                }
                // Records the remaining depth. In a depth-4 pass, a position first reached after 2
                // moves stores 2. A later arrival after 3 moves (1 remaining) is skipped, but one
                // after 1 move (3 remaining) is searched again and stores 3.
                hashDepths.put(child.hash(), depth - 1);
            }
            recurse(solutions, childMoves, childNotation, child, depth - 1);
        }
    }

    @Override
    protected boolean updateRequired() {
        // A new search runs unless the last one used exactly the configured time; changing 60.0 to
        // 120.0 forces a rerun.
        if (config.containsKey(LAST_SEARCH_TIME) &&
                ((Double) config.get(LAST_SEARCH_TIME)).doubleValue() == ((Double) config.get(SEARCH_TIME)).doubleValue()) {
            return false;
        }
        return true;
    }

    /*-------------------------------------------------------------------------------------------------------------------------------*/

    @Override
    public boolean isGameConsumer() {
        return false;
    }
}
