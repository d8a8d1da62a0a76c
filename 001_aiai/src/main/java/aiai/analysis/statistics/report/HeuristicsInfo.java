/*
 * Replays games from their seeds and move lists and asks the game's own heuristic for each
 * player's value at every position. First it keeps the configured weights and plots the values
 * along one game, either the history given to the statistic or the report's representative game,
 * as a PNG file. Then, over up to maxGames logged games that reach a terminal state, it finds the
 * single leading player before each move and counts how often that player ends with a positive
 * score, both for each quarter of the game and for the whole game. The results stay in config
 * until updateRequired finds neither the accuracy nor the not-heuristic mark.
 */
package aiai.analysis.statistics.report;

import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.logging.Fields;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONParserException;
import aiai.core.utility.json.JSONUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import search.Heuristic;
import search.WorkerListener;

/**
 * How the game's heuristics see play: their weights, their values for each player along one game
 * (the representative game, or the current game for a position report), and how often the player
 * they favour goes on to win the logged games, over the whole game and by quarter of the game.
 */
public class HeuristicsInfo extends BaseGameStat
{
  private static final String REPORT_NAME = "Heuristics";
  private static final String MAX_GAMES = "heuristicsMaxGames";
  private static final String WEIGHTS = "weights";
  private static final String TRAJECTORY = "trajectory";
  private static final String ACCURACY = "accuracy";
  private static final String SAMPLES = "samples";
  private static final String GAMES = "gamesMeasured";
  private static final String GRAPH = "heuristicsGraph";
  private static final String NOT_HEURISTIC = "notHeuristic";
  /**
   * The counting arrays have PHASES + 1 slots: indices 0 to 3 hold the quarters and the slot at
   * index PHASES holds the whole game.
   */
  private static final int PHASES = 4;

  /**
   * Replaced by the report's "heuristicsMaxGames" parameter in setParams.
   */
  private int maxGames = 200;

  public HeuristicsInfo(DomainWrapper dw, GameReport parent) throws IOException, JSONParserException
  {
    super(dw, parent);
  }

  /**
   * @return the heuristic value of each player (index 0 unused) in the domain's state
   */
  static int[] heuristics(Domain dom)
  {
    // The heuristic is prepared and evaluated on a deep copy, so the caller's domain is never
    // prepared for search or changed.
    Domain copy = dom.deepCopy();
    copy.prepareForSearch();
    // The clone makes the caller's array independent of whatever array calcHeuristics returns.
    return ((Heuristic) copy).calcHeuristics().clone();
  }

  /**
   * @return the player whose heuristic value is strictly above every other's, or 0 if none is
   */
  static int leader(int[] h, int numPlayers)
  {
    int best = 0;
    long bestValue = Long.MIN_VALUE;
    boolean tie = false;
    // The bound p < h.length guards against an array shorter than numPlayers + 1. A tie is cleared
    // only by a strictly higher value. For {_, 3, 3, 9} the result is 3, for {_, 5, 7, 7} it is 0,
    // and for {_, 7, 7, 5} it is also 0, because the tie at 7 is never beaten.
    for (int p = 1; p <= numPlayers && p < h.length; p++)
    {
      if (h[p] > bestValue)
      {
        bestValue = h[p];
        best = p;
        tie = false;
      }
      else if (h[p] == bestValue)
      {
        tie = true;
      }
    }
    return tie ? 0 : best;
  }

  @Override
  protected void doCalculations(WorkerListener listener)
  {
    // Clearing everything first stops keys from an earlier run, such as NOT_HEURISTIC or an old
    // trajectory, from mixing with the new results.
    config.clear();
    Domain start = dw.newInstance();
    // Both tests are needed: the cast to Heuristic in heuristics() needs the interface, and
    // isHeuristic() can still turn it off.
    if (!(start instanceof Heuristic) || !start.isHeuristic())
    {
      config.put(NOT_HEURISTIC, Boolean.TRUE);
      return;
    }
    Object h = dw.domConfig().get("heuristics");
    if (h instanceof Map)
      config.put(WEIGHTS, new HashMap<>((Map<?, ?>) h));

    // Values along one game.
    int[] history;
    long seed;
    if (optionalHistory != null)
    {
      history = optionalHistory;
      seed = optionalSeed;
    }
    else
    {
      Map<Fields, Object> game = parent.getRepresentativeGame();
      // With no representative game, the history is empty and the seed is -1, so the trajectory
      // holds only the starting position.
      history = game == null ? new int[0] : (int[]) game.get(Fields.Moves);
      seed = game == null ? -1 : ((Number) game.get(Fields.Seed)).longValue();
    }
    List<List<Long>> trajectory = new ArrayList<>();
    Domain dom = dw.newInstance(seed);
    int numPlayers = dom.numAgents();
    // One row is added before each move and one after the last move, so 3 moves give 4 rows. The
    // loop stops early if the game ends before the history runs out.
    for (int i = 0; i <= history.length; i++)
    {
      List<Long> row = new ArrayList<>();
      int[] values = heuristics(dom);
      for (int p = 1; p <= numPlayers; p++)
        row.add(p < values.length ? (long) values[p] : 0L);
      trajectory.add(row);
      if (i == history.length || dom.isTerminal())
        break;
      dom.applyNthAction(history[i]);
    }
    config.put(TRAJECTORY, trajectory);
    config.put(GRAPH, drawTrajectory(trajectory));

    // Agreement with the eventual winner, over the logged games.
    List<Map<Fields, Object>> games = parent.getLoglines();
    // Only the first maxGames logged games are measured, in log order.
    int count = Math.min(maxGames, games.size());
    long[] correct = new long[PHASES + 1];
    long[] samples = new long[PHASES + 1];
    listener.startWork(count);
    int measured = 0;
    for (int g = 0; g < count; g++)
    {
      listener.reportProgress(g);
      Map<Fields, Object> game = games.get(g);
      int[] moves = (int[]) game.get(Fields.Moves);
      try
      {
        Domain d = dw.newInstance(((Number) game.get(Fields.Seed)).longValue());
        List<Integer> leaders = new ArrayList<>();
        // The leader is taken before each move is applied, so leaders holds one entry per move and
        // the final position is never judged.
        for (int move : moves)
        {
          leaders.add(leader(heuristics(d), numPlayers));
          d.applyNthAction(move);
        }
        // A game whose replay does not reach a terminal state has no winner to compare with, so it
        // counts neither as a sample nor as measured.
        if (!d.isTerminal())
          continue;
        measured++;
        for (int i = 0; i < leaders.size(); i++)
        {
          int who = leaders.get(i);
          if (who == 0)
            continue;
          // For 10 positions, i * 4 / 10 puts i = 0 to 2 in quarter 0, 3 to 4 in quarter 1, 5 to 7
          // in quarter 2 and 8 to 9 in quarter 3.
          int phase = Math.min(PHASES - 1, i * PHASES / leaders.size());
          boolean won = d.mcScore(who) > 0;
          samples[phase]++;
          samples[PHASES]++;
          if (won)
          {
            correct[phase]++;
            correct[PHASES]++;
          }
        }
      }
      catch (RuntimeException e)
      {
        e.printStackTrace();
      }
    }
    List<Double> accuracy = new ArrayList<>();
    List<Long> sampleList = new ArrayList<>();
    for (int i = 0; i <= PHASES; i++)
    {
      // -1.0 marks a phase with no decisive positions, and pct prints it as "--".
      accuracy.add(samples[i] == 0 ? -1.0 : (double) correct[i] / samples[i]);
      sampleList.add(samples[i]);
    }
    config.put(ACCURACY, accuracy);
    config.put(SAMPLES, sampleList);
    config.put(GAMES, (long) measured);
    listener.endWork(REPORT_NAME + " complete.");
  }

  /**
   * Draws each player's heuristic value against the move number, and returns the image file.
   */
  private String drawTrajectory(List<List<Long>> trajectory)
  {
    int w = Math.max(200, parent.imageWidth);
    int h = Math.max(150, parent.imageHeight);
    BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = bi.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, w, h);
    // Starting at 0 and 1 keeps zero inside the plotted range and makes max - min at least 1, so
    // the scaling below never divides by zero.
    long min = 0, max = 1;
    for (List<Long> row : trajectory)
      for (long v : row)
      {
        min = Math.min(min, v);
        max = Math.max(max, v);
      }
    int inset = 30;
    int players = trajectory.isEmpty() ? 0 : trajectory.get(0).size();
    // At least one step, so a trajectory with a single row does not divide by zero.
    int steps = Math.max(1, trajectory.size() - 1);
    g.setColor(Color.BLACK);
    // This is the y of the zero axis. With h = 150, inset = 30, min = -10 and max = 10, it is 150
    // - 30 - 10 * 90 / 20 = 75, the middle of the plot.
    int zero = (int) (h - inset - (0 - min) * (h - 2.0 * inset) / (max - min));
    g.drawLine(inset, zero, w - inset, zero);
    g.drawLine(inset, inset, inset, h - inset);
    g.drawString(Long.toString(max), 2, inset);
    g.drawString(Long.toString(min), 2, h - inset);
    g.drawString("move", w - inset - 30, h - 5);
    g.setStroke(new BasicStroke(2));
    for (int p = 0; p < players; p++)
    {
      // Stepping the hue by PHI modulo 1 gives each player a colour well away from the hues
      // already used.
      g.setColor(new Color(Color.HSBtoRGB((float) ((p * Definitions.PHI) % 1.0), 1f, 0.8f)));
      for (int i = 1; i < trajectory.size(); i++)
      {
        int x0 = inset + (i - 1) * (w - 2 * inset) / steps;
        int x1 = inset + i * (w - 2 * inset) / steps;
        int y0 = (int) (h - inset - (trajectory.get(i - 1).get(p) - min) * (h - 2.0 * inset) / (max - min));
        int y1 = (int) (h - inset - (trajectory.get(i).get(p) - min) * (h - 2.0 * inset) / (max - min));
        g.drawLine(x0, y0, x1, y1);
      }
      g.drawString("P" + (p + 1), w - inset, inset + 15 * p);
    }
    g.dispose();
    // The image sits next to the report and is named after the domain, so each run writes over the
    // previous image.
    File imgFile = new File(reportFile.getParentFile(), FileUtils.sanitiseFileName(dw.domain().name()) + "_heuristics.png");
    try
    {
      ImageIO.write(bi, "png", imgFile);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // The path is returned even when writing failed, so the report may refer to a file that is not
    // there.
    return imgFile.toString();
  }

  @SuppressWarnings("unchecked")
  private List<Double> accuracy()
  {
    Object o = config.get(ACCURACY);
    List<Double> result = new ArrayList<>();
    if (o instanceof List)
      for (Object v : (List<Object>) o)
        result.add(((Number) v).doubleValue());
    // When no accuracy is stored the list is empty, and callers check its size before reading
    // slots.
    return result;
  }

  private static String pct(double v)
  {
    return v < 0 ? "--" : Definitions.twodp.format(100 * v) + "%";
  }

  @Override
  protected List<String> results()
  {
    List<String> results = new ArrayList<>();
    List<Double> acc = accuracy();
    // The first cell is the whole-game slot at index PHASES and the second is the first quarter,
    // matching the order of headers().
    results.add(acc.size() > PHASES ? pct(acc.get(PHASES)) : "");
    results.add(acc.size() > PHASES ? pct(acc.get(0)) : "");
    return results;
  }

  @Override
  protected List<String> headers()
  {
    List<String> headers = new ArrayList<>();
    headers.add("Heuristic accuracy");
    headers.add("Heuristic accuracy (opening)");
    return headers;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void paragraph(StringBuilder report)
  {
    report.append("<div class=\"section\">\n");
    report.append("<h2 id=\"").append(getClass().getSimpleName()).append("\">").append(REPORT_NAME).append("</h2>\n");
    if (config.containsKey(NOT_HEURISTIC))
    {
      // This branch closes the section div itself, because it returns before the closing line at
      // the end.
      report.append("<p class=\"boring\">This game has no heuristics.</p>\n</div>\n\n");
      return;
    }
    Object weights = config.get(WEIGHTS);
    if (weights instanceof Map && !((Map<?, ?>) weights).isEmpty())
    {
      report.append("<h3>Weights</h3>\n<table class=\"compact_report\">\n");
      for (Map.Entry<String, Object> e : ((Map<String, Object>) weights).entrySet())
        report.append("<tr><th>").append(e.getKey()).append("</th><td>").append(e.getValue()).append("</td></tr>\n");
      report.append("</table>\n");
    }
    if (config.containsKey(GRAPH))
    {
      report.append("<h3>Heuristic values along ").append(optionalHistory != null ? "the current game" : "a representative game")
        .append("</h3>\n");
      // relativeFilename turns the stored absolute image path into the form used in the report's
      // img tag.
      report.append("<img src=\"").append(relativeFilename(config.get(GRAPH).toString())).append("\">\n");
    }
    List<Double> acc = accuracy();
    if (acc.size() > PHASES)
    {
      Object samples = config.get(SAMPLES);
      List<Object> sampleList = (samples instanceof List) ? (List<Object>) samples : new ArrayList<>();
      report.append("<h3>Agreement with the winner</h3>\n");
      // The count printed is the number of games that reached a terminal state, not the number
      // read from the log.
      report.append("<p>Over ").append(config.get(GAMES)).append(" logged games, the player the heuristics favoured went on to win:</p>\n");
      report.append("<table class=\"compact_report\">\n<tr><th>Part of game</th><th>Winner favoured</th><th>Positions</th></tr>\n");
      String[] labels = { "1st quarter", "2nd quarter", "3rd quarter", "4th quarter", "Whole game" };
      for (int i = 0; i <= PHASES; i++)
      {
        report.append("<tr><td>").append(labels[i]).append("</td><td>").append(pct(acc.get(i))).append("</td><td>")
          .append(i < sampleList.size() ? sampleList.get(i) : "").append("</td></tr>\n");
      }
      report.append("</table>\n");
    }
    report.append("<p class=\"footnote\">A position counts when one player's heuristic value is above every other player's. "
      + "For a good heuristic the share rises as the game goes on; 100/n% (for n players) is no better than chance.</p>\n");
    report.append("</div>\n\n");
  }

  @Override
  public void htmlTableOfContents(StringBuilder sb)
  {
    sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("\">").append(REPORT_NAME).append("</a></li>\n");
  }

  @Override
  public boolean isGameConsumer()
  {
    return true;
  }

  @Override
  protected boolean updateRequired()
  {
    // Once accuracy or the not-heuristic mark is stored, a change of maxGames alone does not
    // trigger a new run.
    return !config.containsKey(ACCURACY) && !config.containsKey(NOT_HEURISTIC);
  }

  @Override
  public Map<String, Object> params()
  {
    Map<String, Object> params = new HashMap<>();
    params.put(MAX_GAMES, maxGames);
    return params;
  }

  @Override
  public void setParams(Map<String, Object> params)
  {
    // A missing key falls back to 200, the same as the field's initial value.
    maxGames = JSONUtilities.findInt(params, MAX_GAMES, 200);
  }
}
