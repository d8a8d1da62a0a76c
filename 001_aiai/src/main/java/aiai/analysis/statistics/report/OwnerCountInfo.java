/*
 * Replays one game, either the parent's representative game or optionalHistory with optionalSeed,
 * snapshotting each owner's piece counts before every move and once more at the end. From those
 * snapshots it derives a mean per-player material change per round and stores it in config. The
 * snapshots are then drawn as a stacked bar chart, one column per position, and the PNG path is
 * stored as well. paragraph turns the two stored values into an HTML section, and shows nothing if
 * the chart was not saved.
 */
package aiai.analysis.statistics.report;

import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.logging.Fields;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONParserException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import search.WorkerListener;

public final class OwnerCountInfo extends BaseGameStat
{
    /**
     * Config keys; the histogram path is stored only after the PNG is written.
     */
    private final static String HISTOGRAM = "histogram";
    private final static String APR = "meanMaterialChangePerRound";

    public OwnerCountInfo(DomainWrapper dw, GameReport parent) throws IOException, JSONParserException
    {
        super(dw, parent);
    }

    @Override
    protected void doCalculations(WorkerListener listener)
    {
        listener.startWork(3);
        
        // The bound is raised when the replayed game is not shorter than it. owned needs
        // history.length + 1 slots, because the final position is stored as well.
        final int maxGameLength = DomainUtils.maxGameLength(dw.initialState(), 1000);

        final int[][] owned;
        
        // Index 0 gets a fixed colour and indices 1..numAgents a per-player colour; each index of
        // a piece-count row selects one of these in simpleHistogram.
        final Color[] playerColours = new Color[dw.domain().numAgents() + 1];
        playerColours[0] = Colours.TURDLY.getColour();
        for(int who = 1; who <= dw.domain().numAgents(); ++who)
        {
            playerColours[who] = Colours.inferPlayerColour(who, dw.domain().getPlayerName(who)).getColour();
        }

        final int[] history;
        final Domain dom;

        // The explicit history and seed take priority over the representative game.
        if (optionalHistory == null)
        {
            final Map<Fields, Object> gameInfo = parent.getRepresentativeGame();
            history = (int[]) gameInfo.get(Fields.Moves);
            dom = dw.newInstance(((Number)gameInfo.get(Fields.Seed)).longValue());
        }
        else
        {
            history = optionalHistory;
            dom = dw.newInstance(optionalSeed);
        }

        // Sized for the larger of the bound and the replay length plus one, e.g. a 40-move game
        // with a bound of 30 needs 41 rows.
        owned = new int[Math.max(maxGameLength, history.length + 1)][];
        
        listener.reportProgress(1);
        
        int delta = 0;
        int deltaCount = 0;
        int lastMover = dom.getOwner();
        // Baseline counts from the start position; each round's change is measured against these
        // and then against the last round's counts.
        final int[] lastCounts = dom.getOwnedPieceCounts().clone();

        int midx = 0;
        
        for (;midx < history.length; ++midx)
        {
            // Cloned so the stored row stays fixed even if the domain returns the same array after
            // later moves.
            owned[midx] = dom.getOwnedPieceCounts().clone();
            
            // A round is counted as ended when the previous move was made by player 1 and the
            // mover has now changed.
            if (lastMover != dom.getOwner() && lastMover == 1)
            {
                // full turn
                for(int who = 1; who <= dom.numAgents(); ++who)
                {
                    // Adds each player's change since the last round and counts one sample per
                    // player, so the mean is per player per round; e.g. two players going from
                    // 10,10 to 9,10 add -1 to delta and 2 to deltaCount.
                    delta += owned[midx][who] - lastCounts[who]; 
                    lastCounts[who] = owned[midx][who];
                    ++deltaCount;
                }
            }

            lastMover = dom.getOwner();

            dom.applyNthAction(history[midx]);
        }

        // Add another entry for the final position.
        owned[midx] = dom.getOwnedPieceCounts();
        // The final position always closes a round, whether or not the turn test fired on the last
        // move.
        for(int who = 1; who <= dom.numAgents(); ++who)
        {
            delta += owned[midx][who] - lastCounts[who]; 
            ++deltaCount;
        }
        ++midx;

        // For an empty history only this final step contributes, giving delta 0 and a mean of 0.
        final double mean = (double) delta / deltaCount;
        
        config.put(APR, mean);
        
        listener.reportProgress(2);

        try
        {
            // Trims the unused tail rows, since owned may be longer than the midx rows filled.
            final File histogram = saveHistogram(playerColours, Arrays.copyOf(owned, midx));
            config.put(HISTOGRAM, histogram.toString());
        } 
        catch (IOException e)
        {
            e.printStackTrace();
        }

        listener.endWork("Owner counts completed successfully.");
    }

    /**
     * Draws one column per position, with each owner's count stacked bottom-up in its colour,
     * scaled so the largest total reaches the top margin.
     */
    private static BufferedImage simpleHistogram(final int w, final int h, final Color[] playerColours, final int[][] counts)
    {
        // Allow a margin of 1/100 of the width on each edge
        final int m = w/100;

        // Integer division can leave the columns narrower than the margins allow, so the image
        // width is rebuilt from colWidth; e.g. w=1000 and 50 positions give m=10, colWidth=19 and
        // an image 970 wide.
        final int colWidth = (w - m - m) / counts.length;
        final int width = colWidth * counts.length;

        final int height = h - m - m;
        
        final BufferedImage bi = new BufferedImage(width + m + m, h, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2d = bi.createGraphics();
        g2d.setColor(Colours.SILVER.getColour());
        g2d.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        
        // Find the largest total piece count over all positions
        int max = 1;
        // max starts at 1 so the scaling divisions below cannot divide by zero when every count is
        // 0.
        for(int midx = 0; midx < counts.length; ++midx)
        {
            int sum = 0;
            for(int who = 0; who < counts[0].length; ++who)
            {
                sum += counts[midx][who];
            }
            max = Math.max(max, sum);
        }

        // Axis labels, 0 at the bottom margin and the maximum total at the top, each centred
        // vertically on its margin line.
        final BufferedImage zero = ImageProcessing.trim(FontUtilities.createTextImage("0", 0.7, Color.BLACK, m*2, m*2));
        final BufferedImage top = ImageProcessing.trim(FontUtilities.createTextImage(Integer.toString(max), 0.7, Color.BLACK, m*2, m*2));

        g2d.drawImage(zero, 0, h - m - (zero.getHeight()/2), null);
        g2d.drawImage(top, 0, m - (top.getHeight()/2), null);

        g2d.setStroke(new BasicStroke(4));
        for(int midx = 0; midx < counts.length; ++midx)
        {
            final int x1 = m + colWidth * midx;
            final int x2 = m + colWidth * (midx + 1) - 1;

            int y1;
            int sum = 0;
            for(int who = 0; who < counts[0].length; ++who)
            {
                // y1 is the top of the stack so far and y2 the top after adding this owner; e.g.
                // h=500, m=5, height 490, max 40, a sum going 0 to 10 gives y1=495 and
                // y2=495-122=373.
                y1 = h - m - height * sum / max;
                sum += counts[midx][who];
                final int y2 = h - m - height * sum / max;

                g2d.setColor(playerColours[who]);
                g2d.fillRect(x1, y2, x2 - x1, y1 - y2);
                
                System.out.println("counts["+midx+"]["+who+"]="+counts[midx][who]+" ("+x1+","+y1+")->("+x2+","+y2+")");
            }
        }

        g2d.dispose();

        return bi;
    }
    
    /**
     * Saves the histogram image as a PNG in the report folder.
     */
    private File saveHistogram(final Color[] playerColours, final int[][] counts) throws IOException
    {
        // Image size comes from the parent report's histogram dimensions.
        final BufferedImage bi = simpleHistogram(parent.histogramWidth, parent.histogramHeight, playerColours, counts);

        final File folder = reportFile.getParentFile();

        if (!folder.exists())
        {
            folder.mkdirs();
        }

        // Only the domain name is sanitised; the fixed suffix is appended afterwards.
        final File imgFile = new File(folder, FileUtils.sanitiseFileName(dw.domain().name()) + "_owner_counts.png");
        ImageIO.write(bi, "png", imgFile);
        return imgFile;
    }
    
    @Override
    public Map<String, Object> params()
    {
        return new HashMap<>();
    }

    @Override
    public void setParams(Map<String, Object> params)
    {
        
    }

    @Override
    public void htmlTableOfContents(StringBuilder sb)
    {
        // The table-of-contents entry is written unconditionally, whether or not the histogram was
        // stored.
        sb.append("<li><a href=\"#").append(this.getClass().getSimpleName()).append("\">Change in Material Per Turn</a></li>\n");
    }

    @Override
    public void paragraph(final StringBuilder report)
    {
        // The whole section depends on the histogram path; if saving failed, the mean change is
        // not shown either.
        if (config.containsKey(HISTOGRAM))
        {
            report.append("<div class=\"section\">\n");

            final Path pathBase = Paths.get(parent.reportFile.getParent());
            final Path pathAbsolute = Paths.get(config.get(HISTOGRAM).toString());
            // The image link is made relative to the report's folder, so the HTML and the PNG can
            // be moved together.
            final Path pathRelative = pathBase.relativize(pathAbsolute);
            
            report.append("<h2 id=\"").append(this.getClass().getSimpleName()).append("\">Change in Material Per Turn</h2>\n");
            report.append("<img src=\"").append(pathRelative.toString()).append("\">\n");

            // Stored by doCalculations as a boxed double, hence the Double cast; the row is
            // skipped when the value is absent.
            final Double apr = (Double)config.get(OwnerCountInfo.APR);
            
            if (apr != null)
            {
                report.append("<table class = \"compact_report\">\n");
                report.append("<tr>");
                report.append("<th>Mean change in material/round</th>"); 
                report.append("<td>").append(Definitions.twodp.format(apr.doubleValue())).append("</td>");
                report.append("<td class=\"footnote\">Complete round of play (all players)</td>");
                report.append("</tr>\n");
                report.append("</table>\n");
            }
            
            report.append("<p class=\"footnote\">This chart is based on a single representative"
                    + "* playout, and gives a feel for the change in material over the course"+ " of a game. (* Representative in the sense that it is close to the mean length.)</p>\n");
            report.append("</div>\n");
        }
    }

    @Override
    protected boolean updateRequired()
    {
        // Always recalculated, and the replay and chart are redone on every run.
        return true;
    }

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
        return true;
    }
}
