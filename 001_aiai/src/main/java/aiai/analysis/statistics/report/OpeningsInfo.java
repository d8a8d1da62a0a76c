/*
 * For two-player games, replays every logged game to tally where early moves land and how often
 * turn-2 swaps follow each first move, and renders both tallies as heatmap PNGs. Games not yet
 * seen are fed into a lazily built opening table, which is then walked depth-first from the
 * initial state to collect candidate openings. Openings are sorted longest and best-scoring first,
 * and up to openingCount of them become move-list plus animated-GIF reports. doCalculations stores
 * its results in config under the key constants, and htmlTableOfContents and paragraph read only
 * those keys, so they emit nothing for sections never stored.
 */
package aiai.analysis.statistics.report;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.logging.Fields;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONParserException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import search.WorkerListener;
import search.book.openings.OpeningTable;
import search.hash.OpeningEntry;

public class OpeningsInfo extends BaseGameStat
{
    /**
     * Keys into the shared config map; image paths and the opening report list are stored under
     * these and read back when the HTML is written.
     */
    private final static String SWAP_HEATMAP = "swapHeatmap";
    private final static String OPENING_COUNT = "openingCount";
    private final static String OPENINGS = "openings";
    private final static String ANIMATION = "animation";
    private final static String MOVE_LIST = "moveList";
    
    /**
     * Openings shorter than MIN_DEPTH moves are not reported; MAX_DEPTH caps both the heatmap
     * tally and the depth of the opening-table walk.
     */
    private final static int MIN_DEPTH = 3;
    private final static int MAX_DEPTH = 10;
    
    private final static String MOVE_HEATMAP = "moveHeatmmap";

    /**
     * Created on first use by openingTable() and kept, so repeated runs add only the loglines
     * beyond its gameCount.
     */
    private OpeningTable openingTable;

    /**
     * One step of an opening; moveIdx is the action index passed to applyNthAction on the position
     * before the move.
     */
    public static class Move
    {
        final double meanScore;
        final double lowerBound;
        final String notation;
        final int moveIdx;
        final int owner;
        
        public Move(double meanScore, double lowerBound, String notation, int moveIdx, int owner)
        {
            this.meanScore = meanScore;
            this.lowerBound = lowerBound;
            this.notation = notation;
            this.moveIdx = moveIdx;
            this.owner = owner;
        }
        
    }

    /**
     * A path through the opening table from the initial state; every prefix met during the walk is
     * kept as its own Opening.
     */
    public static class Opening
    {
        /**
         * Average score for this opening.
         */
        double score;
        
        /**
         * The owner of the opening.
         */
        final int owner;
        
        /**
         * The sequence of moves in the opening.
         */
        final List<Move> moves = new ArrayList<>();
        
        /**
         * Hashes of the positions visited in this opening.
         */
        final Set<Long> hashes = new HashSet<>();
        
        public Opening(double score, int owner)
        {
            this.score = score;
            this.owner = owner;
        }
        
        /**
         * Copies the move list and hash set into new collections, but the Move objects themselves
         * are shared, which is harmless because all their fields are final.
         */
        public Opening deepCopy()
        {
            final Opening o = new Opening(score, owner);
            
            o.moves.addAll(moves);
            o.hashes.addAll(hashes);
            
            return o;
        }
        
        /**
         * Score used when ranking openings.
         */
        public double fixedScore()
        {
            return score;
        }

    }

    public OpeningsInfo(DomainWrapper dw, GameReport parent) throws IOException, JSONParserException
    {
        super(dw, parent);
    }

    /**
     * Lazily creates the table with a null first argument and caches it in the field.
     */
    private OpeningTable openingTable()
    {
        if (openingTable == null)
        {
            openingTable = new OpeningTable(null, dw);
        }
        return openingTable;
    }

    @Override
    protected void doCalculations(WorkerListener listener)
    {
        final Domain d = dw.domain(); 
        final Game domain = (Game) d;

        // Returns before anything is put in config, so for games without exactly two agents none
        // of this stat's sections appear.
        if (domain.numAgents() != 2)
            return;
        
        // The value must be a Long; params() supplies 12L by default.
        final int openingCount = ((Long)config.get(OPENING_COUNT)).intValue();

        // Build an opening table from the games that have been played.
        OpeningTable table = openingTable();
        
        // Create heatmap tables
        final int cellCount = domain.topology().cellCount();
        final int[] heatmapHits = new int[cellCount];
        final int[] heatmapScores = new int[cellCount];
        final int[] firstPlayHits = new int[cellCount];
        final int[] swaps = new int[cellCount];
        
        int maxSwapHits = 0;
        int maxHeatmapHits = 0;
        
        boolean swapFound = false;

        // Only loglines from index gameCount onward are new to the table; earlier ones were added
        // on a previous run. Every game is still replayed so the heatmaps cover all of them.
        final int firstNew = table.gameCount;
        listener.startWork(parent.getLoglines().size());
        int count = 0;
        for (int idx = 0; idx < parent.getLoglines().size(); ++idx)
        {
            final Map<Fields, Object> gameInfo = parent.getLoglines().get(idx);
            final long seed = (Long)gameInfo.get(Fields.Seed);
            final Domain newDom    = dw.newInstance(seed);
            final int[]  moves  = (int[])gameInfo.get(Fields.Moves);
            final int[]  result = (int[])gameInfo.get(Fields.Result); 

            // Add game to opening table
            int    firstMove = -1;
            
            if (idx >= firstNew)
            {
                table.addPossiblyIncompleteGame(newDom, moves, result, MAX_DEPTH);
            }

            // Tally the move heatmap and swap statistics for the early moves
            Domain dom = dw.initialState().deepCopy();
            // Replays the game from a fresh copy of the initial state; each move index is looked
            // up in the list generated for the current position, before the move is applied.
            for (int mv : moves)
            {
                final ActionInstance ai = (ActionInstance)dom.generateActions().get(mv);
                final int to = ai.toCell(dom);
                // Moves whose target cell is outside the board are skipped for all tallies,
                // including the depth cut-off check.
                if (to >= 0 && to < cellCount)
                {
                    heatmapHits[to]++;
                    maxHeatmapHits = Math.max(maxHeatmapHits, heatmapHits[to]);
                    // Credits the cell with the result of the player about to move, so the average
                    // later gives that mover's success rate.
                    heatmapScores[to] += result[dom.getOwner()];

                    // historyCount() of 0 means the first move of the game and 1 means the reply,
                    // which is where a swap can occur.
                    if (dom.historyCount() == 0)
                    {
                        firstMove = to;
                    }
                    else if (dom.historyCount() == 1)
                    {
                        // A first move is counted only when a swap was possible on turn 2;
                        // swaps[cell]/firstPlayHits[cell] is then the share of such games in which
                        // the reply swapped.
                        if (DomainUtils.canSwap(dom))
                        {
                            swapFound = true;
                            firstPlayHits[firstMove]++;
                            maxSwapHits = Math.max(maxSwapHits, firstPlayHits[firstMove]);
                            if (ai.isSwapSides())
                            {
                                swaps[firstMove]++;
                            }
                        }
                    }
                    else if (dom.historyCount() >= MAX_DEPTH)
                    {
                        // We only want movement in the first 10 moves, not the whole playout
                        break;
                    }
                }
                dom.applyNthAction(mv);
            }

            ++count;
            listener.reportProgress(count);
        }
        
        listener.endWork("Openings loaded.");
        listener.startWork(1);

        // The swap image is made only if at least one game offered a swap; otherwise SWAP_HEATMAP
        // stays unset and its section is omitted.
        if (swapFound)
        {
            // Generate a heat map for frequency of swapping if played first
            try
            {
                final double[] radii  = new double[cellCount];
                final Color[]  colours     = new Color[cellCount];
                
                for (int cell = 0; cell < swaps.length; ++cell)
                {
                    if (firstPlayHits[cell] > 0)
                    {
                        // Radius is relative to the most-played first move, e.g. 12 hits against a
                        // maximum of 48 gives 0.25; colour is the swap ratio, e.g. 3 swaps in 12
                        // games gives 0.25.
                        radii[cell]  = (double) firstPlayHits[cell] / maxSwapHits;
                        colours[cell]     = heatColour((float) swaps[cell] / firstPlayHits[cell]);
                    }
                }

                final Drawer drawer = domain.getDrawer(parent.imageWidth, parent.imageHeight, DomainUtils.displayFlags(dw));
                final BufferedImage bi = drawer.renderOver(colours, radii, false);

                final File folder = reportFile.getParentFile();
                final File imgFile = new File(folder, FileUtils.sanitiseFileName(dw.domain().name() + "_swaps.png"));
                ImageIO.write(bi, "png", imgFile);
                
                config.put(SWAP_HEATMAP, imgFile.toString());
            }
            catch (Exception e)
            {
                // A failed render or write is only printed; the config key is then not set and the
                // report skips that image.
                e.printStackTrace();
            }
        }

        listener.endWork("Swap map processed.");

        // Generate a heat map for play frequency.
        listener.startWork(1);

        try
        {
            final double[] radii  = new double[cellCount];
            final Color[]  colours     = new Color[cellCount];
            
            for (int cell = 0; cell < heatmapHits.length; ++cell)
            {
                if (heatmapHits[cell] > 0)
                {
                    radii[cell]  = (double) heatmapHits[cell] / maxHeatmapHits;
                    // Maps the mean result from [-1,1] to [0,1] for the colour: total 2 over 4
                    // hits averages 0.5, giving (1 + 0.5) / 2 = 0.75.
                    colours[cell]     = heatColour((1 + (float) heatmapScores[cell] / heatmapHits[cell]) / 2);
                }
            }

            final Drawer drawer = domain.getDrawer(parent.imageWidth, parent.imageHeight, DomainUtils.displayFlags(dw));
            final BufferedImage bi = drawer.renderOver(colours, radii, false);

            final File folder = reportFile.getParentFile();
            final File imgFile = new File(folder, FileUtils.sanitiseFileName(dw.domain().name() + "_moves.png"));
            ImageIO.write(bi, "png", imgFile);
            
            config.put(MOVE_HEATMAP, imgFile.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        listener.endWork("Heat map processed.");

        listener.startWork(1);
        
        System.out.println("Openings - starting recursion");

        // Build report
        final List<Opening> openings = new ArrayList<>();
        // Fills openings with every path the table knows from the initial state, including each
        // shorter prefix.
        startRecursion(table, openings, dw.initialState());

        System.out.println("Openings table entries:" + openings.size());
        
        // Sort openings, longest and most promising first
        openings.sort((Opening a, Opening b) -> 
        {
            // Longer openings sort first; among equal lengths the higher fixedScore comes first.
            if (a.moves.size() != b.moves.size())
            {
                return b.moves.size() - a.moves.size();
            }
            // signum keeps small score differences from truncating to 0, e.g. a difference of 0.3
            // gives 1 rather than (int) 0.3 = 0.
            return (int)Math.signum(b.fixedScore() - a.fixedScore());
        });
        
        listener.endWork("openings processed.");

        listener.startWork(1);
        
        System.out.println("Openings - generating report");
        
        // Create report
        final List<Map<String,Object>> report = new ArrayList<>();
        // Because the list is sorted longest first, the first opening shorter than MIN_DEPTH means
        // all later ones are too, so the loop can stop there.
        for(int i = 0; i < openingCount && i < openings.size(); ++i)
        {
            final Opening opening = openings.get(i);

            // Don't generate reports for very short openings
            if (opening.moves.size() < MIN_DEPTH)
            {
                break;
            }

            // Save the opening
            report.add(openingReport(i, opening, dw.initialState()));
        }

        listener.endWork("work complete");

        config.put(OPENINGS, report);
    }    

    /**
     * Builds one report entry with the comma-joined move notation and, when rendering succeeds,
     * the path of a GIF replaying those moves; imgCount keeps each GIF filename distinct.
     */
    private Map<String,Object> openingReport(int imgCount, Opening opening, Domain initialState)
    {
        final Map<String, Object> map = new HashMap<>();
        
        // What moves were made
        final int[] history = new int[opening.moves.size()];

        // Who moved
        final int[] movers = new int[opening.moves.size()];

        // Textual description of each move
        final String[] moveLabels = new String[opening.moves.size()];

        // Scores of each move mapped to [-1,1]
        final double[] mvScoresUCT = new double[opening.moves.size()];

        final File folder = reportFile.getParentFile();
        if (!folder.exists())
        {
            folder.mkdirs();
        }

        for(int i = 0; i < movers.length; ++i)
        {
            final Move m = opening.moves.get(i);

            movers[i] = m.owner;
            moveLabels[i] = m.notation;
            mvScoresUCT[i] = (m.meanScore * 2 - 1);
            history[i] = m.moveIdx;
        }

        final String moves = String.join(",", moveLabels);
        
        // The text notation for the moves
        map.put(MOVE_LIST, moves);
        
        // and the animated GIF
        try
        {
            // If animation fails, ANIMATION is left out of the map and reportOpenings shows an
            // empty cell.
            final File imgFile = new File(folder, FileUtils.sanitiseFileName(dw.domain().name() + "_ani_" + imgCount + ".gif"));
            DomainUtils.animateMoves(imgFile, initialState, moveLabels, parent.imageWidth / 2, parent.imageHeight / 2);
            map.put(ANIMATION, imgFile.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return map;        
    }

    /**
     * Starts one Opening for each root move found in the table; unlike deeper moves, root moves
     * need only one recorded result.
     */
    private void startRecursion(OpeningTable table, List<Opening> openings, Domain initialState)
    {
        for (int i = 0; i < initialState.numActions(); ++i)
        {
            // A move is keyed in the table by the position hash XORed with that move's relative
            // hash.
            long moveHash = initialState.hash() ^ initialState.relativeActionHash(i);
            OpeningEntry oe = table.viewEntry(moveHash);
            if (oe != null)
            {
                double mean = oe.mean();
                final Opening o = new Opening(mean, initialState.getOwner());
                openings.add(o);
                recurse(openings, table, o, oe, initialState, i, 0);
            }
        }
    }

    /**
     * Appends move n from parentDom to the opening, then branches into a deep copy of the opening
     * for each next move the table has seen more than once. Because the walk starts at depth 0 and
     * stops after depth MAX_DEPTH, an opening holds at most 11 moves.
     */
    private void recurse(List<Opening> openings, OpeningTable table, Opening o, OpeningEntry oe, Domain parentDom, int n, int depth)
    {
        // Add this move to the opening
        final int owner = parentDom.getOwner();
        final String description = parentDom.actionDescription(n); 
        final Move move = new Move(oe.lowerBound(), oe.mean(), description, n, owner);
        o.moves.add(move);
        o.hashes.add(parentDom.hash());
        
        // Generate the next board state
        final Domain dom = parentDom.deepCopy(); 
        // The position is copied before the move is applied, so sibling iterations in the caller
        // still see the unmoved parent.
        dom.applyNthAction(n);

        if (depth >= MAX_DEPTH)
        {
            return;
        }

        for (int mv = 0; mv < dom.numActions(); ++mv)
        {
            long moveHash = dom.hash() ^ dom.relativeActionHash(mv);
            OpeningEntry childEntry = table.viewEntry(moveHash);
            // Single-result entries are ignored, which prunes moves seen in just one game.
            if (childEntry != null && childEntry.resultCount() > 1)
            {
                if (!o.hashes.contains(moveHash))
                {
                    // Each branch gets its own copy, so siblings do not share move lists, and the
                    // copy is added before recursing so the shorter path stays in the list; its
                    // score becomes the child entry's mean.
                    final Opening childOpening = o.deepCopy();
                    openings.add(childOpening);
                    
                    childOpening.score = childEntry.mean();
                    
                    recurse(openings, table, childOpening, childEntry, dom, mv, depth + 1);
                }
            }
        }
    }

    @Override
    public void htmlTableOfContents(StringBuilder sb)
    {
        final List<Map<String,Object>> openings = (List<Map<String, Object>>) config.get(OPENINGS);
        // Uses the same two-or-more threshold as reportOpenings, so the link exists only when the
        // section does.
        if (openings != null && openings.size() >= 2)
        {
            sb.append("<li><a href=\"#").append(this.getClass().getSimpleName()).append("\">Openings</a></li>\n");
        }

        {
            // Anchor suffixes here must match the ids written by reportMoveHeatmap and
            // reportSwapHeatmap.
            final Object heatO = config.get(MOVE_HEATMAP);
            if (heatO != null)
            {
                final String heatmapImg = heatO.toString();
                
                if (heatmapImg != null)
                {
                    sb.append("<li><a href=\"#").append(this.getClass().getSimpleName()+"_moveHeatmap").append("\">Move Heatmap</a></li>\n");
                }
            }
        }

        {
            final Object swapO = config.get(SWAP_HEATMAP);
            if (swapO != null)
            {
                final String swapHeatmapImg = swapO.toString();
                if (swapHeatmapImg != null)
                {
                    sb.append("<li><a href=\"#").append(this.getClass().getSimpleName()+"_swapHeatmap").append("\">Swap Heatmap (Historic)</a></li>\n");
                }
            }
        }
    }

    @Override
    public void paragraph(StringBuilder report)
    {
        // Sections appear in this order, and each one returns without output if its config key is
        // missing.
        reportOpenings(report);
        reportMoveHeatmap(report);
        reportSwapHeatmap(report);
    }

    private void reportOpenings(StringBuilder report)
    {
        final List<Map<String,Object>> openings = (List<Map<String, Object>>) config.get(OPENINGS);
        if (openings == null || openings.size() < 2)
        {
            return;
        }
        
        report.append("<div class=\"section\">\n");
        report.append("<h2 id=\"").append(this.getClass().getSimpleName()).append("\">Openings</h2>\n");
        report.append("<table class=\"compact_report\">");

        report.append("<tr><th>Moves</th><th>Animation</th></tr>");

        for(Map<String,Object> o : openings)
        {
            report.append("<tr><td>").append(o.get(MOVE_LIST)).append("</td>")
                    .append("<td>")
                        .append(o.get(ANIMATION) == null ? "" : "<img src=\"" + relativeFilename(o.get(ANIMATION).toString()) + "\">")
                    .append("</td>")
                  .append("</tr>\n");
        }

        report.append("</table>\n");
        report.append("</div>\n");
    }

    private void reportMoveHeatmap(StringBuilder report)
    {
        final Object heatO = config.get(MOVE_HEATMAP);
        if (heatO == null)
        {
            return;
        }
        
        final String heatmapImg = heatO.toString();

        final String relPath = relativeFilename(heatmapImg.toString());

        report.append("<div class=\"section\">\n");
        report.append("<h2 id=\"").append(this.getClass().getSimpleName()+"_moveHeatmap").append("\">Opening Heatmap</h2>\n");
        report.append("<p><img src=\"").append(relPath).append("\"></p>\n");
        report.append("<p class=\"footnote\">Colour shows the success ratio of this play over the first 10"+ "moves; black < red < yellow < white.</p>\n");
        report.append("<p class=\"footnote\">Size shows the frequency this move is played.</p>\n");
        report.append("</div>\n\n");
    }

    private void reportSwapHeatmap(StringBuilder report)
    {
        final Object swapO = config.get(SWAP_HEATMAP);
        if (swapO == null)
        {
            return;
        }
        
        final String heatmapImg = swapO.toString();
        
        final String relPath = relativeFilename(heatmapImg.toString());

        report.append("<div class=\"section\">\n");
        report.append("<h2 id=\"").append(this.getClass().getSimpleName()+"_swapHeatmap").append("\">Swap Heatmap (Historic)</h2>\n");
        report.append("<p><img src=\"").append(relPath).append("\"></p>\n");
        report.append("<p class=\"footnote\">Colour shows the frequency of swaps on turn 2 if this move is played on turn 1; black < red < yellow < white.</p>\n");
        report.append("<p class=\"footnote\">Size shows the frequency this move is played.</p>\n");
        report.append("</div>\n\n");
    }

    
    @Override
    public Map<String, Object> params()
    {
        final Map<String, Object> params = new HashMap<>();
        // Stored as a Long because doCalculations casts it back to Long.
        params.put(OPENING_COUNT, 12L);
        
        return params;
    }

    @Override
    public void setParams(Map<String, Object> params)
    {
        // Merges into config, replacing any existing keys with the same names.
        this.config.putAll(params);
    }

    @Override
    protected boolean updateRequired()
    {
        // Always true, so the calculations are redone on every run; the opening table still skips
        // games it already holds.
        return true;
    }

    /**
     * This stat adds no columns to tabular results, so both results and headers are empty.
     */
    @Override
    protected List<String> results()
    {
        final List<String> results = new ArrayList<>();
        return results;
    }

    @Override
    protected List<String> headers()
    {
        final List<String> headers = new ArrayList<>();
        return headers;
    }

    @Override
    public boolean isGameConsumer()
    {
        // Marks this stat as one that reads the played games through the parent report's loglines.
        return true;
    }

}
