/*
 * Records the number of legal actions at each move of one replayed game, along with the colour of
 * the player to move, and saves them as a bar chart PNG. doCalculations replays either the parent
 * report's representative game or the history set by setSingleHistory. It then stores the image's
 * absolute path in the config map under the turn histogram key. paragraph reads that key to build
 * an HTML section with a relative image link, and updateRequired uses the stored record count to
 * decide whether calculate must rerun.
 */
package aiai.analysis.statistics.report;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.logging.Fields;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONParserException;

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

public final class ActionsPerTurnInfo extends BaseGameStat
{
  /**
   * Config key for a stored log-line count, which updateRequired compares with the parent report's
   * current number of log lines.
   */
  private static final String RECORD_COUNT = "recordCount";
  private static final String TURN_HISTOGRAM = "turnHistogram";

  public ActionsPerTurnInfo(DomainWrapper dw, GameReport parent) throws IOException, JSONParserException
  {
    super(dw, parent);
  }

  @Override
  public void htmlTableOfContents(StringBuilder sb)
  {
    // The _histogram suffix must match the heading id written by paragraph.
    sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("_histogram\">Actions/turn</a></li>\n");
  }

  @Override
  public void paragraph(StringBuilder report)
  {
    report.append("<div class=\"section\">\n");
    
    Path pathBase = Paths.get(parent.reportFile.getParent());
    // Assumes TURN_HISTOGRAM is present in config; it is set by doCalculations or loaded with the
    // saved JSON.
    Path pathAbsolute = Paths.get(config.get(TURN_HISTOGRAM).toString());
    Path pathRelative = pathBase.relativize(pathAbsolute);
    
    report.append("<h2 id=\"").append(getClass().getSimpleName()).append("_histogram\">").
      append("Actions/turn").append("</h2>\n");

    
    report.append("<img src=\"").append(pathRelative.toString()).append("\">\n");
    report.append("<p class=\"footnote\">Table: branching factor per turn, based on a single representative* game. ");
    report.append("(* Representative in the sense that it is close to the mean game length.)</p>\n");
    report.append("</div>\n\n");
  }

  @Override
  protected boolean updateRequired()
  {
    // Recompute when no count is stored or when the parent now has more log lines than the stored
    // count; an equal or larger stored count skips the work.
    if(!config.containsKey(RECORD_COUNT))
      return true;
    
    int oldCount = ((Number)config.get(RECORD_COUNT)).intValue();
    if(oldCount < parent.getLoglines().size())
      return true;
    
    return false;
  }

  @Override
  protected List<String> results()
  {
    List<String> results = new ArrayList<>();
    return results;
  }

  @Override
  protected List<String> headers()
  {
    List<String> headers = new ArrayList<>();
    return headers;
  }

  @Override
  public void setParams(Map<String, Object> params)
  {
  }

  @Override
  public Map<String, Object> params()
  {
    return new HashMap<>();
  }

  @Override
  protected void doCalculations(WorkerListener listener)
  {
    int maxGameLength = DomainUtils.maxGameLength(dw.initialState(), 1000);
    int[] movesPerTurn = new int[maxGameLength];
    // Both arrays are indexed by the domain's history count at each step and are later trimmed to
    // the number of moves replayed.
    Color[] playerColour = new Color[maxGameLength];

    try
    {
      int[] history;
      Domain dom;
      
      if (optionalHistory == null)
      {
        Map<Fields, Object> gameInfo = parent.getRepresentativeGame();
        history = (int[]) gameInfo.get(Fields.Moves);
        dom = dw.newInstance(((Number) gameInfo.get(Fields.Seed)).longValue());
      }
      else
      {
        history = optionalHistory;
        dom = dw.newInstance(optionalSeed);
      }

      listener.startWork(history.length);
      listener.reportProgress("Actions per turn analysis");

      for (int mv : history)
      {
        // Sampled before the move is applied, so each entry is the branching factor at the
        // position the move was chosen from.
        int numActions = dom.numActions();

        movesPerTurn[dom.historyCount()] += numActions;
        // The bar colour comes from the owner at that position, inferred from its owner id and
        // name.
        playerColour[dom.historyCount()] = Colours.inferPlayerColour(dom.getOwner(), dom.getOwnerName()).getColour();
        
        dom.applyNthAction(mv);
        listener.reportProgress(dom.historyCount());
      }

      // The key is set to an empty string first, so if saving throws, it holds an empty string
      // rather than a path loaded from an earlier run.
      config.put(TURN_HISTOGRAM, "");
      // Arrays.copyOf cuts off the unused tail beyond the moves actually replayed, so the chart
      // has one column per move.
      File histogram = saveHistogram(Arrays.copyOf(movesPerTurn, dom.historyCount()), Arrays.copyOf(playerColour, dom.historyCount()));
      config.put(TURN_HISTOGRAM, histogram.getAbsolutePath());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    listener.endWork("Actions per turn analysis complete");
  }

  /**
   * Draws one outlined column per value in its own colour, with heights scaled so the largest
   * value spans h - 2m. With w = 800 and h = 600, m = 8; a value of 15 with max 30 gives colHeight
   * 584 * 15 / 30 = 292 and y = 600 - 8 - 292 = 300. values must be non-empty, and colours must be
   * at least as long.
   */
  private static BufferedImage simpleHistogram(int w,
      int h,
      int[] values,
      Color[] colours)
  {
    // w and h are the width and height of the wider image - the exterior dimensions
    int m = w / 100;

    int colWidth = (w - m - m) / values.length;
    int width = colWidth * values.length;
    // Starting max at 1 keeps the height division defined when every value is zero.
    int max = 1;
    for (int midx = 0; midx < values.length; midx++)
    {
      max = Math.max(max, values[midx]);
    }

    BufferedImage bi = new BufferedImage(width + m + m, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = bi.createGraphics();
    g2d.setColor(Colours.SILVER.getColour());
    g2d.fillRect(0, 0, bi.getWidth(), bi.getHeight());

    BufferedImage zero = ImageProcessing.trim((FontUtilities.createTextImage("0", 0.7, Color.BLACK, m * 2, m * 2)));
    // The max label gets a box twice as wide as the zero label, leaving room for multi-digit
    // counts.
    BufferedImage top  = ImageProcessing.trim((FontUtilities.createTextImage("" + max, 0.7, Color.BLACK, m * 4, m * 2)));
    g2d.drawImage(zero, 0, h - m - zero.getHeight() / 2, null);
    g2d.drawImage(top, 0, m - top.getHeight() / 2, null);

    for (int midx = 0; midx < values.length; midx++)
    {
      final int x = m + colWidth * midx;
      final int colHeight = (h - m - m) * values[midx] / max;
      final int y = Math.round(bi.getHeight() - m - colHeight);
      g2d.setColor(colours[midx]);
      g2d.fillRect(x, y, colWidth, colHeight);
      g2d.setColor(Colours.BLACK.getColour());
      // A black outline separates adjacent columns, which are drawn edge to edge with no gap.
      g2d.drawRect(x, y, colWidth, colHeight);
    }

    g2d.dispose();

    return bi;
  }

  /**
   * Writes the chart as branches_ plus the sanitised domain name and .png in the folder of this
   * stat's JSON report, creates that folder if it is missing, and returns the file.
   */
  private File saveHistogram(int[] branches, Color[] colours) throws IOException
  {

    BufferedImage bi = simpleHistogram(parent.histogramWidth, parent.histogramHeight, branches, colours);
    File folder = reportFile.getParentFile();
    if (!folder.exists())
    {
      folder.mkdirs();
    }

    File imgFile = new File(folder, "branches_" + FileUtils.sanitiseFileName(dw.domain().name()) + ".png");
    ImageIO.write(bi, "png", imgFile);
    return imgFile;
  }

  @Override
  public boolean isGameConsumer()
  {
    return true;
  }

}
