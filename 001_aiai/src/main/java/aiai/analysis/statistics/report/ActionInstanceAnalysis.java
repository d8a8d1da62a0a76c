/*
 * Counts, for each move of one replayed game, how many legal actions fall into each display type,
 * and draws the counts as a stacked bar chart saved as a PNG. doCalculations rebuilds the game
 * from the parent report's representative game, or from the history and seed stored by
 * setSingleHistory. It records the image path in the shared config map under the histogram key.
 * BaseGameStat.calculate then saves that map as JSON, and paragraph reads the same key to embed
 * the image, writing nothing if the key is absent.
 */
package aiai.analysis.statistics.report;

import aiai.core.action.ActionInstance;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import search.WorkerListener;

public final class ActionInstanceAnalysis extends BaseGameStat
{
  /**
   * Config key under which doCalculations stores the absolute image path and under which paragraph
   * looks it up.
   */
  private static final String HISTOGRAM = "histogram";
  /**
   * Bar colours, indexed by series position in the stats passed to simpleHistogram: adds, removes,
   * translates, passes, swaps, then other.
   */
  private static final Color[] COLOURS = { 
      Colours.BLUE.getColour(),
      Colours.RED.getColour(),
      Colours.BLACK.getColour(),
      Colours.WHITE.getColour(), 
      Colours.PURPLE.getColour(),
      Colours.TURDLY.getColour() };

  public ActionInstanceAnalysis(DomainWrapper dw, GameReport parent) throws IOException, JSONParserException
  {
    super(dw, parent);

  }

  @Override
  protected void doCalculations(WorkerListener listener)
  {
    // Each per-move array is sized from DomainUtils.maxGameLength on the initial state, with 1000
    // as its second argument; index midx holds counts for the position before move midx.
    int maxGameLength = DomainUtils.maxGameLength(dw.initialState(), 1000);
    int[] adds       = new int[maxGameLength];
    int[] removes    = new int[maxGameLength];
    int[] translates = new int[maxGameLength];
    int[] passes = new int[maxGameLength];
    int[] swaps = new int[maxGameLength];
    int[] other = new int[maxGameLength];
    Color[] playerColours = new Color[dw.domain().numAgents() + 1];
    playerColours[0] = Colours.TURDLY.getColour();
    for (int who = 1; who <= dw.domain().numAgents(); who++)
    {
      playerColours[who] = Colours.inferPlayerColour(who, dw.domain().getPlayerName(who)).getColour(); 
    }
    
    int[] history;
    Domain dom;
    
    // The domain is rebuilt from the seed recorded alongside the move list, and that list is then
    // replayed move by move through applyNthAction.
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

    for(int midx = 0; midx < history.length; midx++)
    {
      // Actions are generated before the move is applied, so the counts at midx describe the
      // choices available at that position, not after it.
      List<? extends ActionInstance> actions = dom.generateActions();
      for (ActionInstance ai: actions)
      {
        switch(ai.displayType())
        {
        case ADD:        adds[midx]++; break;
        case REMOVE:     removes[midx]++; break;
        case TRANSLATE: translates[midx]++; break;
        case SWAP_SIDES: swaps[midx]++; break;
        case PASS:       passes[midx]++; break;
        // Any display type other than the five listed is counted in the last series.
        default:         other[midx]++; break;
        }
      }
      
      
      // Advancing the domain here keeps the next generateActions call in step with history[midx +
      // 1].
      dom.applyNthAction(history[midx]);
      listener.reportProgress(dom.historyCount());
    }

    try
    {
      // The column count is the domain's history count after replay, so only moves actually
      // applied are drawn; the series order here must match COLOURS.
      BufferedImage bi = simpleHistogram(parent.histogramWidth, 
          parent.histogramHeight,
          dom.historyCount(),   
          new int[][] { adds, removes, translates, passes, swaps, other} );
      File folder = reportFile.getParentFile();
      if (!folder.exists())
      {
        folder.mkdirs();
      }
      
      // The PNG is placed beside this stat's JSON report file and named from the sanitised domain
      // name.
      File imgFile = new File(folder, FileUtils.sanitiseFileName(dw.domain().name()) + "_owner_counts.png");
      ImageIO.write(bi, "png", imgFile);
      config.put(HISTOGRAM, imgFile.toString());
    }
    catch(IOException e)
    {
      // A failed image write leaves the histogram entry unchanged, including any path loaded from
      // an earlier saved config.
      e.printStackTrace();
    }

    listener.endWork("Action type analysis complete.");
    
  }
  
  
  /**
   * Draws one stacked column per entry, each column being the sum of all series at that index,
   * scaled so the tallest sum reaches the top margin. The margin m is one percent of w, and column
   * width uses integer division, so the image can be narrower than w: with w = 800 and count = 30,
   * m = 8, colWidth = 784 / 30 = 26, and the image is 780 + 16 = 796 wide. count must be positive
   * and no larger than any series length.
   */
  private static BufferedImage simpleHistogram(int w, int h,
      int count,   // The number of histogram entries
      int[]... stats) // One set of stats for each colour 
  {
    // w and h are the width and height of the wider image - the exterior dimensions
    int m = w / 100;

    int length = count;
    int colWidth = (w-m-m) / length;
    int width = colWidth * length;
    int height = h - m - m;
    BufferedImage bi = new BufferedImage(width + m + m, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = bi.createGraphics();
    g2d.setColor(Colours.SILVER.getColour());
    g2d.fillRect(0, 0, bi.getWidth(), bi.getHeight());

    // Scale to the tallest stacked column
    int max = 1;
    // Because max starts at 1, counts that are all zero still give a nonzero divisor in the
    // drawing loop.
    for(int midx = 0; midx < count; midx++)
    {
      int sum = 0;
      for (int i = 0; i < stats.length; i++)
      {
        sum += stats[i][midx];
      }
      max = Math.max(max, sum);
    }


    // The 0 and maximum labels are rendered in a 2m by 2m box, trimmed, and centred vertically on
    // the bottom (h - m) and top (m) edges of the plotting area.
    BufferedImage zero = ImageProcessing.trim( (FontUtilities.createTextImage("0", 0.7, Color.BLACK, m * 2, m * 2) ) );
    BufferedImage top =  ImageProcessing.trim( (FontUtilities.createTextImage("" + max, 0.7, Color.BLACK, m * 2, m * 2) ) );
    g2d.drawImage(zero, 0, h - m - zero.getHeight()/2,null);
    g2d.drawImage(top,  0, m - top.getHeight()/2,null);

    g2d.setStroke(new BasicStroke(4));

    for(int midx = 0; midx<count; midx++)
    {
      final int x1 = m + colWidth * (midx + 0);
      // Ending one pixel early makes each fill colWidth - 1 wide, leaving a one-pixel strip of
      // background between columns.
      final int x2 = m + colWidth * (midx + 1)  - 1;
      
      int sum = 0;
      for (int sidx = 0; sidx < stats.length; sidx++)
      {
        // Each segment runs from the running total before this series (y1) to the total after it
        // (y2); y grows downward, so y2 <= y1. With h = 800, m = 8, height = 784 and max = 40,
        // adds of 10 then removes of 10 give spans from 792 to 596 and from 596 to 400.
        final int y1 = h - m - height * (sum)     / max;
        sum += stats[sidx][midx];
        final int y2 = h - m - height * (sum) / max;

        g2d.setColor(COLOURS[sidx]);
        g2d.fillRect(x1, y2, x2-x1, y1 - y2);
      }
    }
    

    g2d.dispose();

    return bi;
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
    // The anchor is the simple class name, matching the id that paragraph writes on the heading.
    sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("\">Action Types per Turn</a></li>\n");
  }

  @Override
  public void paragraph(StringBuilder report)
  {
    // Nothing is written until an image path is in config, either from doCalculations or from the
    // loaded JSON.
    if (!config.containsKey(HISTOGRAM))
      return;
    
    report.append("<div class=\"section\">\n");
    
    // The img src is made relative to the folder of the parent report's file, so the HTML links to
    // the PNG by a relative path.
    Path pathBase = Paths.get(parent.reportFile.getParent());
    Path pathAbsolute = Paths.get(config.get(HISTOGRAM).toString());
    Path pathRelative = pathBase.relativize(pathAbsolute);
    
    report.append("<h2 id=\"").append(getClass().getSimpleName()).append("\">").
      append("Action Types per Turn").append("</h2>\n");
    report.append("<img src=\"").append(pathRelative.toString()).append("\">\n");
    
    report.append("<p>This chart is based on a single representative* game, and gives a feel for the ");
    report.append("types of moves available throughout that game. (* Representative in the sense that it is close to the mean game length.)</p>\n");
    report.append("<p>Red: removal, Black: move, Blue: Add, Grey: pass, Purple: swap sides, Brown: other.</p>\n");
    
    report.append("</div>\n");
    
  }

  @Override
  protected boolean updateRequired()
  {
    // Always true, so this stat is recomputed on every calculate call.
    return true;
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
  public boolean isGameConsumer()
  {
    return true;
  }

}
