/*
 * Measures how the outcomes of a two-player game change as a UCT player gets more iterations per
 * move. doCalculations builds one UCT search after another with a growing iteration budget. For
 * each search, compareAIs plays repeated games, swapping seats each game, until a Bayesian lower
 * bound on its score reaches the target win rate, the per-level game cap is reached, or time runs
 * out. addLevel appends one stats map per level to a list. The list, a PNG chart of the trajectory
 * and the chart's path go into the shared config map, which paragraph, htmlTableOfContents and
 * results later read.
 */
package aiai.analysis.statistics.report;

import aiai.analysis.Play;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.statistics.BayesianStats;
import aiai.core.statistics.ConfidenceIntervals;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONParserException;
import aiai.core.utility.json.JSONUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import search.Search;
import search.UCT;
import search.WorkerListener;

public class UCTOutcomeChains extends BaseGameStat 
{
  /**
   * Keys of each level's stats map; addLevel stores every count under these keys as a Long.
   */
  private static final String COUNT = "count";

  private static final String DRAWS = "draws";

  private static final String WINS = "strongWins";

  private static final String DESCRIPTION = "description";

  private static final String LEVELS = "levels";
  
  /**
   * Default for TEST_DURATION that params offers; doCalculations reads the value as seconds.
   */
  private final static int RECOMMENDED_TEST_DURATION = 3600; // in seconds
  private final static String TEST_DURATION = "OutcomeChainTestDuration";
  private final static String MAX_GAMES_PER_LEVEL = "maxGamesPerlevel";
  private final static String LAST_DURATION = "lastDuration";

  private static final String FIRST_PLACE_WINS = "firstPlaceWins";

  private static final String GAME_LENGTH = "gameLength";

  private static final String SUCCESS = "success";
  
  private final static String CONFIDENCE = "confidenceInterval";

  /**
   * The parentheses are part of the key text itself; the value is the threshold that checkBounds
   * compares the lower bound against.
   */
  private final static String WIN_RATE = "winRate(.5<x<=1)";

  private final static String SCALE_FACTOR = "scaleFactor";

  private   final static String REPORT_NAME = "Outcomes by AI Strength";
  
  private final static DecimalFormat TWO_DP = new DecimalFormat("#0.00");
  
  private final static String GRAPH = "outcomeChainGraph";
  
  /**
   * When true, params offers a higher game cap and faster budget growth, and paragraph leaves out
   * the table and CSV sections.
   */
  private final boolean fullReport; 
  
  public UCTOutcomeChains(DomainWrapper dw, GameReport parent, boolean fullReport) throws IOException, JSONParserException
  {
    super(dw, parent);
    this.fullReport = fullReport;
  }

  @Override
  protected void doCalculations(WorkerListener listener) 
  {
    // Any domain whose agent count is not exactly two produces nothing: LEVELS is never set, so
    // paragraph and htmlTableOfContents emit nothing and results reports "Not found".
    if (dw.domain().numAgents() != 2)
      return;
    System.out.println(config);
    double searchTime = ((Number)config.get(TEST_DURATION)).doubleValue();
    long startTime = System.currentTimeMillis();
    // Converts the configured seconds to milliseconds; for example, 3600 seconds gives a deadline
    // 3,600,000 ms after the start.
    long endTime = (long) (startTime+1e3*searchTime);
    
    double weakSearchits = 2;
    double factor = JSONUtilities.findDouble(config, SCALE_FACTOR, Math.E);
    List<Map<String,Object>> levels = new ArrayList<Map<String,Object>>();
    // Level 0 is a placeholder with zero games; paragraph and its table start at index 1, and a
    // run needs at least one measured level beyond this before anything is reported.
    addLevel(levels, "Random", 0, 0, 0, 0, 0.0, true);
    
    listener.startWork((int) (endTime-startTime)/1000);
    listener.reportProgress(REPORT_NAME);
    
    Search strong = initSearch(weakSearchits);
    long lastPass = 0;
    while (true)
    {
      long startPass = System.currentTimeMillis();
      compareAIs(listener, startTime, endTime, levels, strong, strong);
      lastPass = System.currentTimeMillis() - startPass;
      // Stops when another pass as long as the last one would reach the deadline, so the final
      // level is written before time is up rather than being cut short.
      if (System.currentTimeMillis()+lastPass >= endTime)
      {
        config.put(LEVELS, levels);
        // Records the duration this stored result was computed with alongside the results.
        config.put(LAST_DURATION, config.get(TEST_DURATION));
        BufferedImage bi = outcomegraph(parent.histogramWidth, parent.histogramHeight, levels);
        File folder = reportFile.getParentFile();
        if (!folder.exists())
        {
          // The report folder may not exist yet; ImageIO.write needs the parent folder to write
          // the file.
          folder.mkdirs();
        }
        File imgFile = new File(folder, FileUtils.sanitiseFileName(dw.domain().name())+"_trajectory.png");
        try
        {
          ImageIO.write(bi, "png", imgFile);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        // Stores the absolute image path; paragraph turns it into a path relative to the report
        // folder.
        config.put(GRAPH, imgFile.toString());
        listener.endWork(REPORT_NAME+" complete.");
        return;
      }
      // The budget grows by one per pass until it reaches the number of actions in the initial
      // state, then multiplies by the scale factor. Example: with 5 actions and factor e, the
      // budgets go 2, 3, 4, 5, then 13.59 (rounded to 14 iterations by initSearch), then about
      // 36.9.
      if (weakSearchits < dw.initialState().numActions())
        weakSearchits++;
      else
        weakSearchits *= factor;
      strong = initSearch(weakSearchits);
      listener.reportProgress((int) (System.currentTimeMillis()-startTime)/1000);
    }
  }
  
  /**
   * Draws one point per level at x = m + colWidth*index, with y = h - m - height*ratio, so a ratio
   * of 0 sits on the bottom margin and 1 on the top margin. Example: w=800 and 5 levels give m=8,
   * colWidth=(800-16)/5=156, and an image 796 pixels wide.
   */
  private static BufferedImage outcomegraph(int w, int h, List<Map<String,Object>> levels)
  {
    int m = w/100; // margin
    int length = levels.size();
    // Integer division can leave a remainder, so the image width is rebuilt from colWidth rather
    // than taken as w.
    int colWidth  = (w - m - m) / length;
    int width = colWidth * length;
    int height = h - m - m;
    BufferedImage bi = new BufferedImage(width + m + m, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = bi.createGraphics();
    g2d.setColor(Colours.SILVER.getColour());
    g2d.fillRect(0, 0, bi.getWidth(), bi.getHeight());
    BufferedImage bottom = ImageProcessing.trim(FontUtilities.createTextImage("-1", 0.7, Color.BLACK, m*2, m*2));
    BufferedImage top = ImageProcessing.trim(FontUtilities.createTextImage("+1", 0.7, Color.BLACK, m*2, m*2));
    g2d.drawImage(bottom, 0, h-m-bottom.getHeight()/2, null);
    g2d.drawImage(top, 0, m-top.getHeight()/2, null);
    g2d.setStroke(new BasicStroke(4.0f));
    g2d.setColor(Colours.GRAPHITE.getColour());
    // The horizontal line marks the half-way ratio; the vertical line at x=m is the y axis.
    g2d.drawLine(m, h-m-(height/2), m+colWidth*length, h-m-height/2);
    g2d.drawLine(m, h-m-height, m, h-m);
    Path2D wins = new Path2D.Double();
    Path2D draws = new Path2D.Double();
    Path2D losses = new Path2D.Double();
    wins.moveTo(m, h-m-height*getRatio(levels, 0, FIRST_PLACE_WINS));
    draws.moveTo(m, h-m-height*getRatio(levels, 0, DRAWS));
    // The loss ratio is derived rather than stored: 1 - p1 wins/count - draws/count, which is the
    // share of games won by the second player.
    losses.moveTo(m, h-m-height*(1.0-getRatio(levels, 0, FIRST_PLACE_WINS)-getRatio(levels, 0, DRAWS)));
    for (int lidx = 1; lidx < length; lidx++)
    {
      wins.lineTo(m+colWidth*lidx, h-m-height*getRatio(levels, lidx, FIRST_PLACE_WINS));
      draws.lineTo(m+colWidth*lidx, h-m-height*getRatio(levels, lidx, DRAWS));
      losses.lineTo(m+colWidth*lidx, h-m-height*(1.0-getRatio(levels, lidx, FIRST_PLACE_WINS)-getRatio(levels, lidx, DRAWS)));
    }
    g2d.setColor(Colours.BLACK.getColour());
    g2d.draw(draws);
    g2d.setColor(Colours.GREEN.getColour());
    g2d.draw(wins);
    g2d.setColor(Colours.RED.getColour());
    g2d.draw(losses);
    g2d.dispose();
    return bi;
  }
  
  /**
   * Returns the stored count under key divided by the level's game count, computed in double
   * arithmetic.
   */
  private static double getRatio(List<Map<String,Object>> levels, int lid, String key)
  {
    Map<String,Object> stats = levels.get(lid);
    int gamesPlayed = ((Number) stats.get(COUNT)).intValue();
    int value = ((Number) stats.get(key)).intValue();
    return (double)value/gamesPlayed;
  }
  
  /**
   * Per-seat tallies indexed by seat number 1 or 2, so index 0 is left at zero. compareAIs
   * replaces each array on every call, so they only ever describe the latest level.
   */
  private int[] winsByPlayer      = new int[3];
  private int[] lossesByPlayer    = new int[3];
  private int[] drawsByPlayer     = new int[3];
  private int[] strongWinsByPlayer = new int[3];
  private int[] strongLossesByPlayer = new int[3];
  private int[] strongDrawsByPlayer = new int[3];
  private int count = 0;

  /**
   * Plays games until one of the stop conditions holds, appends exactly one level through
   * addLevel, and returns whether that level reached the target win rate.
   */
  private boolean compareAIs(WorkerListener listener, 
      long startTime,
      long endTime, 
      List<Map<String,Object>> levels, 
      Search weak, 
      Search strong)
  {
    double winRate = ((Number)config.get(WIN_RATE)).doubleValue();
    ConfidenceIntervals confidence = ConfidenceIntervals.fromPct(
        JSONUtilities.findDouble(config, CONFIDENCE, 90));
    int maxGamesPerLevel = ((Number)config.get(MAX_GAMES_PER_LEVEL)).intValue();
    int strongWins = 0;
    int draws = 0;
    int firstPlayerWins = 0;
    int cumLength = 0;
    // Resets the shared counter; the seat choice below depends on it starting from zero for each
    // level.
    count = 0;
    winsByPlayer      = new int[3];
    lossesByPlayer    = new int[3];
    drawsByPlayer     = new int[3];
    strongWinsByPlayer = new int[3];
    strongLossesByPlayer = new int[3];
    strongDrawsByPlayer = new int[3];

    while (true)
    {
      Domain current = dw.newInstance();
      try
      {
        // Even-numbered games put strong in seat 2 and odd-numbered games put it in seat 1, so
        // both seats get an equal share of games (within one).
        if ((count & 0x1) == 0)
        {
          Play.PlayStats stats = Play.playNoLogging(null, 0, null, new Domain[]{current}, new Search[]{weak,strong}, false);
          // mcScore takes a seat number and is compared against 1, 0 and -1 as win, draw and loss;
          // strongWins counts only the seat that strong held in this game.
          if (current.mcScore(0+2) == 1) strongWins++;
          cumLength += stats.gameLength;
          if (current.mcScore(0+2) == 1) strongWinsByPlayer[2]++;
          if (current.mcScore(0+2) == 0) strongDrawsByPlayer[2]++;
          if (current.mcScore(0+2) == -1) strongLossesByPlayer[2]++;
        }
        else
        {
          Play.PlayStats stats = Play.playNoLogging(null, 0, null, new Domain[]{current}, new Search[]{strong,weak}, false);
          if (current.mcScore(0+1) == 1) strongWins++;
          cumLength += stats.gameLength;
          if (current.mcScore(0+1) == 1) strongWinsByPlayer[1]++;
          if (current.mcScore(0+1) == 0) strongDrawsByPlayer[1]++;
          if (current.mcScore(0+1) == -1) strongLossesByPlayer[1]++;
        }
        for (int who = 1; who <=2; who++)
        {
          if (current.mcScore(who) == 1) winsByPlayer[who]++;
          if (current.mcScore(who) == 0) drawsByPlayer[who]++;
          if (current.mcScore(who) == -1) lossesByPlayer[who]++;
        }
        
        // firstPlayerWins and draws are seen from seat 1 regardless of which search sat there;
        // this is what the chart and the table report.
        if (current.mcScore(0+1) == 1)
          firstPlayerWins++;
        if (current.mcScore(0+1) == 0)
          draws++;
      }
      catch (Exception e)
      {
        // A game can fail before any game of this level has completed, so the divisor is clamped
        // to 1 to keep the average finite.
        double length = (double)cumLength/Math.max(1, count);
        addLevel(levels, strong.toString(), strongWins, draws, count, firstPlayerWins, length, false);
        return false;
      }
      count++;
      // The success test runs before the cap test, so a level that reaches the target on its last
      // allowed game is still recorded as a success.
      if (checkBounds(strongWins, draws, count, confidence, winRate))
      {
        double length = (double)cumLength/count;
        addLevel(levels, strong.toString(), strongWins, draws, count, firstPlayerWins, length, true);
        return true;
      }
      if (count >= maxGamesPerLevel)
      {
        double length = (double)cumLength/count;
        addLevel(levels, strong.toString(), strongWins, draws, count, firstPlayerWins, length, false);
        return false;
      }
      if (System.currentTimeMillis() > endTime)
      {
        double length = (double)cumLength/count;
        addLevel(levels, strong.toString(), strongWins, draws, count, firstPlayerWins, length, false);
        return false;
      }
      listener.reportProgress((int) (System.currentTimeMillis()-startTime)/1000);
    }
  }

  /**
   * Counts are boxed as Long so that getRatio and paragraph can read every field back through
   * Number.
   */
  private static void addLevel(List<Map<String, Object>> levels, String description, int strongWins, int draws, int count, int firstPlayerWins, double length, boolean success)
  {
    System.out.println("Added level "+levels.size());
    Map<String,Object> stats = new HashMap<String, Object>();
    stats.put(DESCRIPTION, description);
    stats.put(WINS, (long)strongWins);
    stats.put(DRAWS, (long)draws);
    stats.put(COUNT, (long)count);
    stats.put(FIRST_PLACE_WINS, (long)firstPlayerWins);
    stats.put(GAME_LENGTH, length);
    stats.put(SUCCESS, success);
    levels.add(stats);
  }

  private static boolean checkBounds(int wins, int draws, int count, ConfidenceIntervals confidence, double winRate)
  {
    // Scores a draw as half a win. Example: 8 wins and 2 draws in 10 games give (8 + 1)/10 = 0.9,
    // and the level passes only if the lower bound at the configured confidence is at least
    // winRate.
    BayesianStats bs = new BayesianStats((wins + 0.5*draws)/count, count);
    if (bs.lowerBound(confidence) >= winRate)
      return true;
    return false;
  }

  /**
   * The iteration budget replaces any time limit; the rounded budget is kept at 1 or more, so 0.4
   * becomes 1 and 13.59 becomes 14.
   */
  private static Search initSearch(double weakIts)
  {
    Search search = new UCT();
    Map<String, Object> params = search.defaults();
    params.put("maxSearchSecs", -1.0);
    params.put("maxIterations", Math.max(1L, Math.round(weakIts)));
    params.put("quietMode", Boolean.TRUE);
    search.init(params);
    return search;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void paragraph(StringBuilder report)
  {
    List<Map<String, Object>> levels = (List<Map<String, Object>>) config.get(LEVELS);
    // Fewer than two entries means no measured level exists beyond the Random placeholder.
    if (levels == null || levels.size() < 2)
    {
      return;
    }
    if (config.containsKey(GRAPH))
    {
      report.append("<div class=\"section\">\n");
      Path pathBase = Paths.get(parent.reportFile.getParent());
      Path pathAbsolute = Paths.get(config.get(GRAPH).toString());
      // The image src must be relative to the report's folder so the HTML still finds the chart
      // when the folder is moved as a whole.
      Path pathRelative = pathBase.relativize(pathAbsolute);
      
      report.append("<h2 id=\""+getClass().getSimpleName()+"_"+GRAPH+"\">1st Player Win Ratios by Playing Strength</h2>\n");
      report.append("<img src=\""+pathRelative.toString()+"\">");
      report.append("<p>This chart shows the win(green)/draw(black)/loss(red) percentages, as UCT play strength increases. "
          + "<strong>Note that for most games, the top playing strength show here will be distinctly below human standard.</strong></p>\n");
      report.append("</div>\n");
    }
    if (!fullReport)
    {
      report.append("<div class=\"section\">");
      report.append("<h2 id=\""+getClass().getSimpleName()+"\">"+REPORT_NAME+"</h2>");
      report.append("\n\n<table class=\"compact_report\">");
      report.append("<tr><th>Match</th><th>AI</th><th>#Games</th><th>p1 Win%</th><th>Draw%</th><th>p2 Win%</th><th>Game Length</th></tr>\n");
      double winRate = ((Number)config.get(WIN_RATE)).doubleValue();
      ConfidenceIntervals confidence = ConfidenceIntervals.fromPct(
          JSONUtilities.findDouble(config, CONFIDENCE, 90));
      for (int lid = 1; lid < levels.size(); lid++)
      {
        Map<String, Object> stats = levels.get(lid);
        String description = stats.get(DESCRIPTION).toString();
        int gamesPlayed = ((Number) stats.get(COUNT)).intValue();
        int draws = ((Number) stats.get(DRAWS)).intValue();
        int firstPlayerWins = ((Number) stats.get(FIRST_PLACE_WINS)).intValue();
        // The second player's wins are whatever is neither a first-player win nor a draw. Example:
        // 100 games with 55 p1 wins and 10 draws give 35, shown as 55.00, 10.00 and 35.00.
        int secondPlayerWins = gamesPlayed - firstPlayerWins - draws;
        double drawPct = 100.0*draws/gamesPlayed;
        double gameLength = ((Number) stats.get(GAME_LENGTH)).doubleValue();
        report.append("<tr>");
        report.append("<td>").append(lid).append("</td>");
        report.append("<td>").append(description).append("</td>");
        report.append("<td>").append(gamesPlayed).append("</td>");
        report.append("<td>").append(TWO_DP.format(100.0*firstPlayerWins/gamesPlayed)).append("</td>");
        report.append("<td>").append(TWO_DP.format(drawPct)).append("</td>");
        report.append("<td>").append(TWO_DP.format(100.0*secondPlayerWins/gamesPlayed)).append("</td>");
        report.append("<td>").append(TWO_DP.format(gameLength)).append("</td>");
        report.append("</tr>\n");
      }
      report.append("</table>\n\n");
      // The threshold is shown as a truncated percentage, so 0.60 is printed as 60.
      report.append("<p class=\"footnote\">Level of Play: <strong>Strong</strong> beats <strong>Weak</strong> "+ ((int)(100*winRate)) + "% of the time "
          + "(lower bound with " + confidence + " confidence).</p>\n");
      report.append("<p class=\"footnote\">Draw%, p1 win% and game length may give some indication of trends as AI strength increases.</p>\n");
      report.append("</div>");
 
      report.append("<div class=\"section\">\n");
      report.append("<h2 id=\""+getClass().getSimpleName()+"\">CSV</h2>\n");
      report.append("<p>Match,AI,#Games,p1 Win%,Draw%,p2 Win%,Game Length<br/>\n");
      // Repeats the table rows as comma-separated text, with one HTML line break per row.
      for (int lid = 1; lid < levels.size(); lid++)
      {
        Map<String, Object> stats = levels.get(lid);
        String description = stats.get(DESCRIPTION).toString();
        int gamesPlayed = ((Number) stats.get(COUNT)).intValue();
        int draws = ((Number) stats.get(DRAWS)).intValue();
        int firstPlayerWins = ((Number) stats.get(FIRST_PLACE_WINS)).intValue();
        int secondPlayerWins = gamesPlayed - firstPlayerWins - draws;
        double drawPct = 100.0*draws/gamesPlayed;
        double gameLength = ((Number) stats.get(GAME_LENGTH)).doubleValue();
        report.append(lid).append(",");
        report.append(description).append(",");
        report.append(gamesPlayed).append(",");
        report.append(TWO_DP.format(100.0*firstPlayerWins/gamesPlayed)).append(",");
        report.append(TWO_DP.format(drawPct)).append(",");
        report.append(TWO_DP.format(100.0*secondPlayerWins/gamesPlayed)).append(",");
        report.append(TWO_DP.format(gameLength)).append(",");
        report.append("<br/>\n");
      }
      report.append("</p>\n</div>\n");
    }
  }



  @Override
  public Map<String, Object> params()
  {
    // The full report allows ten times as many games per level and grows the budget by e per pass
    // instead of 1.1, so it reaches stronger levels in the same time.
    Map<String, Object> params = new HashMap<String, Object>();
    params.put(TEST_DURATION, (double)RECOMMENDED_TEST_DURATION);
    params.put(CONFIDENCE, 95.0);
    params.put(WIN_RATE, 0.60);
    if (fullReport)
    {
      params.put(MAX_GAMES_PER_LEVEL, 1000L);
      params.put(SCALE_FACTOR, Math.E);
    }
    else
    {
      params.put(MAX_GAMES_PER_LEVEL, 100L);
      params.put(SCALE_FACTOR, 1.1);
    }
    return params;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void htmlTableOfContents(StringBuilder sb)
  {
    List<Map<String, Object>> levels = (List<Map<String, Object>>) config.get(LEVELS);
    // Like paragraph, this returns when no list was stored or it holds only the Random
    // placeholder.
    if (levels == null || levels.size() < 2)
      return;
    // These anchors match the ids that paragraph writes, so the links reach its sections.
    sb.append("<li><a href=\"#"+getClass().getSimpleName()+"_"+GRAPH+"\">1st Player Win Ratios by Playing Strength</a></li>\n");
    if (!fullReport)
      sb.append("<li><a href=\"#"+getClass().getSimpleName()+"\">"+REPORT_NAME+"</a></li>\n");
  }

  @SuppressWarnings("unchecked")
  @Override
  protected List<String> results()
  {
    List<Map<String, Object>> levels = (List<Map<String, Object>>) config.get(LEVELS);

    List<String> results = new ArrayList<String>();
    // The count includes the Random placeholder; for example, three measured levels are reported
    // as "4".
    results.add(levels == null || levels.size() <= 1 ? "Not found" : Integer.toString(levels.size()));
    return results;
  }

  @Override
  protected List<String> headers()
  {
    List<String> headers = new ArrayList<String>();
    headers.add(REPORT_NAME);
    return headers;
  }

  @Override
  public void setParams(Map<String, Object> params)
  {
    // Merges the given values into config, so keys absent from params keep their earlier values.
    config.putAll(params);    
  }

  @Override
  protected boolean updateRequired()
  {
    // Always true, so the calculation is never skipped on the grounds that stored results already
    // exist.
    return true;
  }

  @Override
  public boolean isGameConsumer()
  {
    // Returns false: this statistic plays its own games rather than taking games supplied from
    // elsewhere.
    return false;
  }


  
}
