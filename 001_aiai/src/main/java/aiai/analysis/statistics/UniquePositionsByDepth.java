/*
 * For each valid .mgl game, counts the distinct positions reachable within each number of moves
 * and finds the shallowest depth at which a game ends, reporting both as an HTML table. find runs
 * depth-first passes of increasing depth from the initial position until a time budget runs out.
 * recurse shares pass state (hash map, visited count, solution tally, deadline) with find through
 * instance fields, so each game gets a fresh object. Games without safe hashing count every move
 * sequence instead of every position, giving upper bounds.
 */
package aiai.analysis.statistics;

import aiai.analysis.utility.TestUtilities;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FileUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.WorkerListener;

public class UniquePositionsByDepth {
    private static final String DISCLAIMER = "<p><em>Note: figures do not take board rotation and reflection into consideration." +
                                             "Inaccuracies may also exist due to hash collisions, but Ai Ai uses 64-bit hashes so these will be " +
                                             "a very small fraction of a percentage point." + 
                                             "Not all Ai Ai games support hashing. These rows will be in italics, and show upper bounds only." + 
                                             "</em></p>";
    
    /**
     * Terminal positions found at the leaves of a pass; once solutionDepth is set no further ones
     * are counted.
     */
    private long solutionCount = 0;
    private int solutionDepth = -1;
    private Map<Long, Integer> hashes = new HashMap<>(); // hash -> greatest remaining depth explored
    /**
     * Set per game from DomainUtils.isHashSafe; when true the hash map is neither read nor filled.
     */
    private boolean noHashes = false;
    /**
     * Deadline in epoch milliseconds; recurse throws once the clock passes it.
     */
    private long end = 0;
    /**
     * New positions, or without hashing every move sequence, reached during the current pass.
     */
    private int visitedCount;
    
    /**
     * A failing game is printed and skipped so the rest still run; the opening tr is appended only
     * after find returns, so a failure there leaves no half row.
     */
    public static String allTests(WorkerListener listener, double searchTime) throws Exception {
        StringBuilder sb = new StringBuilder(1000);
        
        List<String> matchingFiles = FileUtils.findMatchingFiles("mgl", "mgl");
        listener.startWork(matchingFiles.size());
        
        int progress = 0;
        sb.append("<html><body>");
        sb.append("<h2>Unique positions/depth</h2>");
        sb.append("<table rules=all>");
        sb.append("<tr>");
        sb.append("<th>Filename</th>");
        sb.append("<th>Shortest Game</th>");
        sb.append("<th>#(Shortest)</th>");
        // Header columns stop at depth 10, matching the cap on cells in find.
        for (int d = 0; d <= 10; d++) {
            sb.append("<th>Depth ").append(d).append("</th>");
         }
        sb.append("</tr>");

        for (String filename : matchingFiles) {
            listener.reportProgress(progress++);
            listener.reportProgress(filename);
            try {
                if (!TestUtilities.isValid(filename)) {
                    continue;
                }
                
                DomainWrapper dw = DomainWrapper.defaultForTesting(filename);
                boolean hashSafe = DomainUtils.isHashSafe(dw.initialState().deepCopy());
                
                String name = dw.domain().name();
                if (name == null || name.isEmpty()) {
                    name = FileUtils.relativeFilename(filename);
                }
                
                // A new instance per game, because find and recurse keep their counters in fields.
                String result = new UniquePositionsByDepth().find(dw, searchTime);
                
                sb.append("<tr>");
                if (hashSafe) {
                    sb.append("<td>").append(name).append("</td>");
                }
                else {
                    sb.append("<td><em>").append(name).append("</em></td>");
                }

                sb.append(result);
                sb.append("</tr>");
            }
            catch(Throwable t) {
                t.printStackTrace();
            }
        }
        sb.append("</table>");
        sb.append(DISCLAIMER);
        sb.append("</body></html>");
        listener.endWork("Search complete");
        return sb.toString();
    }
    
    /**
     * Returns the cells for one game: shortest game depth and count, then one cell per completed
     * depth.
     */
    private String find(DomainWrapper dw, double searchTime) {
        long duration = (int)(searchTime * 1000);
        long start = System.currentTimeMillis();
        end = start + duration;

        noHashes = !DomainUtils.isHashSafe(dw.initialState().deepCopy());

        int[] positionCounts = new int[1000];
        // Depth 0 holds only the initial position.
        positionCounts[0] = 1;
        int depth = 1;
        long lastPass = 0;
        int completedDepth = 0;
        try {
            while (true) {
                // stop if the next pass, expected to take at least as long as the last one,
                // would not finish before the deadline
                if (System.currentTimeMillis() + lastPass > end) {
                    break;
                }

                System.out.println("Searching to depth " + depth);
                // Clearing per pass means each pass counts from scratch, so its total covers every
                // position within depth moves.
                hashes.clear();
                visitedCount = 0;
                long now = System.currentTimeMillis();
                recurse(dw.newInstance(), depth);
                // The pass duration feeds the deadline check: a 3000 ms pass with 2000 ms left
                // ends the loop before the next pass starts.
                lastPass = System.currentTimeMillis() - now;

                // if we get through a pass without timing out, record its depth
                // note that we don't consider an incomplete iteration to be meaningful
                completedDepth = depth;

                // The first completed pass that finds a terminal leaf fixes solutionDepth, which
                // also stops further counting in recurse.
                if (solutionCount > 0 && solutionDepth < 0) {
                    solutionDepth = depth;
                }
                if (depth < positionCounts.length) {
                    positionCounts[depth] = visitedCount;
                }
                depth++;
            }
        }
        catch (Exception e) {
            // exception will occur if we run out of time
        }
        
        StringBuilder row = new StringBuilder();
        if (solutionCount > 0) {
            row.append("<td>").append(noHashes ? "<em>" : "").append(solutionDepth).append(noHashes ? "</em>" : "").append("</td>\n");
            row.append("<td>").append(noHashes ? "<em>" : "").append(solutionCount).append(noHashes ? "</em>" : "").append("</td>\n");
        }
        else {
            row.append("<td>&nbsp;</td>\n");
            row.append("<td>&nbsp;</td>\n");
        }

        // Shows depths up to and including the last completed pass, capped at 10 to fit the header.
        for (int d = 0; d <= completedDepth && d <= 10; d++) {
            row.append("<td>").append(noHashes ? "<em>" : "").append(positionCounts[d]).append(noHashes ? "</em>" : "").append("</td>\n");
        }

        String returnValue = row.toString();
        System.out.println(returnValue);
        return returnValue;
    }
    
    /**
     * The leaf return comes before the deadline check, so the exception is raised only on entering
     * an inner node, and it abandons the whole pass.
     */
    private void recurse(Domain dom, int depth) throws Exception {
        if (depth == 0) {
            // only look at the shallowest solution
            if (solutionDepth < 0 && dom.isTerminal()) {
                solutionCount++;
            }
            return;
        }
        if (end < System.currentTimeMillis()) {
            throw new Exception();
        }
        for (int mv = 0; mv < dom.numActions(); mv++) {
            Domain child = dom.deepCopy();
            child.applyNthAction(mv);
            // A position already seen in this pass is counted once, and expanded again only when
            // reached with more moves left than before.
            final Integer seenDepth = noHashes ? null : hashes.get(child.hash());
            if (seenDepth == null || seenDepth < depth - 1) {
                if (seenDepth == null) {
                    visitedCount++;
                }
                if (!noHashes) {
                    // Storing the remaining depth lets a later arrival with more moves left expand
                    // the position again: reached first with 1 move left and then with 3, it is
                    // expanded twice but counted once.
                    hashes.put(child.hash(), depth - 1);
                }
                recurse(child, depth - 1);
            }
        }
    }

    /**
     * Default settings for this test: a 60 second search budget for each game.
     */
    public static Map<String, Object> parameters() {
        Map<String, Object> values = new HashMap<>();
        values.put("maxSearchSecs", 60.0);
        return values;
    }
}
