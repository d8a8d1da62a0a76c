/*
 * Builds domain variants from the wrapper's configuration, each with one numeric heuristic weight
 * scaled up or down (or, with no positive factor, set to 10 or 0 while the rest are 1). It then
 * plays search engines against each other on those variants and writes the results as an HTML
 * page. test reads the settings, initialises the searches and collects the numeric keys of the
 * "heuristics" map. It then runs report (every ordered pair of distinct weights) and nullReport
 * (each weight against the unchanged config) for each enabled search. Each game passes through
 * playMatch, playGame and play, and its result goes into one RStats per section, which appends a
 * ranking table and a game summary. The running game count is passed between calls as an offset,
 * so progress reported to the listener is cumulative.
 */
package aiai.analysis;

import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.GenericFactory;
import aiai.core.statistics.BayesianStats;
import aiai.core.statistics.ConfidenceIntervals;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import search.AlphaBeta;
import search.GUCT;
import search.Minimax;
import search.Search;
import search.UCT;
import search.WorkerListener;

/**
 * Ranks the numeric heuristic weights of a domain.
 * <p>
 * Each weight in turn is emphasised in a domain built from the wrapper's configuration, and games are played
 * between domains emphasising different weights (or against the unmodified domain). The results are reported
 * as an HTML page of rankings and game summaries.
 */
public class HeuristicsRankings
{
  /**
   * Player number passed to mcScore so the result is read from the first mover's side; play
   * indexes searches by getOwner() minus one, so owners are 1-based and the first mover is 1.
   */
  private static final int WHITE = 1;

  /**
   * Summary statistics.
   */
  public static class SearchBayes
  {
    /** Name. */
    final String name;
    /** Rating. */
    final double rating;
    /** 95% confidence interval. */
    final double ci;
    /** Index into the parameter names. */
    final int index;

    /**
     * index is kept so that, after the array is sorted by rating, each row can still look up its
     * counts in the RStats arrays.
     */
    public SearchBayes(String searchName, double rating, double conf, int i)
    {
      name = searchName;
      this.rating = rating;
      this.ci = conf;
      this.index = i;
    }
  }

  /**
   * Represents statistics collected across games.
   */
  private static final class RStats
  {
    /** Total number of games played. */
    int totalPlayed = 0;

    /** Wins by the first player. */
    int startPlayerwins = 0;

    /** Draws. */
    int draws = 0;

    /**
     * Games in which the domain itself threw; errorBySearch counts search failures by weight
     * index.
     */
    int errors = 0;
    int[] errorBySearch;

    /** Length of all games. */
    int gameLength = 0;

    /** Cumulative actions per turn. */
    int actionsPerTurn = 0;

    /** AI wins. */
    int[] aiWins;

    /**
     * Draws per weight index, credited to both sides of the game.
     */
    int[] aiDraws;

    /** AI loses. */
    int[] aiLosses;

    /** AI first wins. */
    int[] aiWinsFirst;

    /**
     * Draws in which that weight's side moved first.
     */
    int[] aiDrawsFirst;

    /** AI first loses. */
    int[] aiLossesFirst;

    /** Cumulation of estimate of state space in log domain.  */
    double cumStateSpace = 0.0;

    /**
     * Number of games added into cumStateSpace; each logStats call adds one, including games that
     * ended in an error.
     */
    int stateSpaceSampleCount = 0;

    /**
     * Per weight, the games in which its search reported an iteration count; these give the its/s
     * column.
     */
    final int[] sampleCount;

    /**
     * Summed Iterations values taken at the first recorded search of each game, paired with
     * secondsSum.
     */
    final int[] iterationSum;

    final double[] secondsSum;

    /**
     * Incremented by playMatch; reportBayes uses only the array's length, as the number of
     * weights.
     */
    final int[] gamesPlayed;

    /**
     * matrix[a][b] is the points weight a took from b: 1 per win, and 0.5 in each direction per
     * draw.
     */
    final double[][] matrix;

    /**
     * n is the number of weights, and every array is indexed 0..n-1; index -1 stands for Identity
     * and is skipped by each log method.
     */
    public RStats(int n)
    {
      errorBySearch = new int[n];
      aiWins = new int[n];
      aiDraws = new int[n];
      aiLosses = new int[n];
      aiWinsFirst = new int[n];
      aiDrawsFirst = new int[n];
      aiLossesFirst = new int[n];
      sampleCount = new int[n];
      iterationSum = new int[n];
      secondsSum = new double[n];
      gamesPlayed = new int[n];
      matrix = new double[n][n];
    }

    /**
     * Called when the first mover won, with winner being the first mover's index; startPlayerwins
     * counts even when that side is Identity.
     */
    public void logWinFirst(int winner, int loser)
    {
      startPlayerwins++;

      if (winner >= 0) aiWins[winner]++;
      if (loser >= 0) aiLosses[loser]++;
      if (winner >= 0) aiWinsFirst[winner]++;
      if (winner >= 0 && loser >= 0) matrix[winner][loser] += 1.0;
    }

    /**
     * p1 is the first mover, so only p1 gets aiDrawsFirst.
     */
    public void logDraw(int p1, int p2)
    {
      draws++;

      if (p1 >= 0) aiDraws[p1]++;
      if (p2 >= 0) aiDraws[p2]++;
      if (p1 >= 0) aiDrawsFirst[p1]++;
      if (p1 >= 0 && p2 >= 0) matrix[p1][p2] += 0.5;
      if (p1 >= 0 && p2 >= 0) matrix[p2][p1] += 0.5;
    }

    /**
     * The first mover lost, so startPlayerwins is left unchanged.
     */
    public void logLossFirst(int loser, int winner)
    {
      if (winner >= 0) aiWins[winner]++;
      if (loser >= 0) aiLosses[loser]++;
      if (loser >= 0) aiLossesFirst[loser]++;
      if (winner >= 0 && loser >= 0) matrix[winner][loser] += 1.0;
    }

    /**
     * Called for every game, failed ones included; a zero in move3its means no sample was taken
     * for that seat, so that seat is skipped.
     */
    public void logStats(Play.PlayStats stats, int p1, int p2)
    {
      gameLength += stats.gameLength;
      actionsPerTurn += stats.actionCount;
      cumStateSpace += stats.gameTreeComplexityEstimate;
      stateSpaceSampleCount += 1;

      if (p1 >= 0 && stats.move3its[0] > 0)
      {
        sampleCount[p1]++;
        iterationSum[p1] += stats.move3its[0];
        secondsSum[p1] += stats.move3secs[0];
      }
      if (p2 >= 0 && stats.move3its[1] > 0)
      {
        sampleCount[p2]++;
        iterationSum[p2] += stats.move3its[1];
        secondsSum[p2] += stats.move3secs[1];
      }
      if (stats.domFatalError) errors++;
      if (p1 >= 0 && stats.aiFatalError[0]) errorBySearch[p1]++;
      if (p2 >= 0 && stats.aiFatalError[1]) errorBySearch[p2]++;
    }

    /**
     * Each weight's score is (wins + draws/2) / games. For example, 3 wins, 2 draws and 1 loss
     * give n = 6 and a score of 4/6 ≈ 0.667. BayesianStats turns this into the rating w1 and a 95%
     * interval width.
     */
    public final void reportBayes(StringBuilder sb, List<String> vals)
    {
      SearchBayes[] searchStats = new SearchBayes[gamesPlayed.length];

      for (int i = 0; i < searchStats.length; i++)
      {
        int n = aiWins[i] + aiDraws[i] + aiLosses[i];
        double score = ((double) aiWins[i] + (double) aiDraws[i] / 2) / n;
        BayesianStats hs = new BayesianStats(score, n);

        searchStats[i] = new SearchBayes(vals.get(i), hs.w1, hs.range(ConfidenceIntervals.Z95), i);
      }
      // Sorts in descending order: for ratings 0.6 and 0.4 the comparator returns signum(0.4 -
      // 0.6) = -1, so 0.6 comes first.
      Arrays.sort(searchStats, (e1, e2) -> (int) Math.signum(e2.rating - e1.rating));

      sb.append("<H1>Searches rated by Score follow</H1>");
      sb.append("<TABLE>");
      sb.append("<TR><TH>Win%</TH><TH>SearchName</TH><TH>Errors</TH><TH>its/s</TH><TH>W</TH><TH>D</TH><TH>L</TH></TR>");

      for (SearchBayes s : searchStats)
      {

        sb.append("<TR>");
        sb.append("<TD>")
            .append(Definitions.twodp.format(100 * s.rating))
            .append("±")
            .append(Definitions.twodp.format(100 * s.ci))
            .append("</TD>");

        sb.append("<TD>").append(s.name).append("</TD>");
        sb.append("<TD>").append(errorBySearch[s.index]).append("</TD>");

        // The iteration rate is printed only when time was recorded, which avoids dividing by zero
        // seconds; otherwise dashes are shown.
        if (secondsSum[s.index] > 0.0)
        {
          sb
              .append("<TD>")
              .append(Definitions.nodp.format(iterationSum[s.index] / secondsSum[s.index]))
              .append("</TD>");
        } else
          sb.append("<TD>------</TD>");

        sb.append("<TD>").append(aiWins[s.index]).append("</TD>");
        sb.append("<TD>").append(aiDraws[s.index]).append("</TD>");
        sb.append("<TD>").append(aiLosses[s.index]).append("</TD>");
        sb.append("</TR>");
      }

      sb.append("</TABLE><HR/>");
    }

    public final void reportGameSummary(StringBuilder sb)
    {
      // Game summary.
      sb.append("<H1>Game summary</H1>");

      // Guarded so the shares and means below are not divided by a zero game count.
      if (totalPlayed > 0)
      {
        sb
            .append("<P>")
            .append(startPlayerwins)
            .append(" (")
            .append(Definitions.twodp.format(100 * startPlayerwins / totalPlayed))
            .append("%) wins by the first player.")
            .append("</P>");
        sb
            .append("<P>")
            .append(draws)
            .append(" (")
            .append(Definitions.twodp.format(100 * draws / totalPlayed))
            .append("%) draws.")
            .append("</P>");
        sb
            .append("<P>")
            .append("Mean game length ")
            .append(Definitions.twodp.format((double) gameLength / totalPlayed))
            .append(" moves.")
            .append("</P>");
        // Both totals count every move, including the random openings, so this is the mean number
        // of legal actions per move.
        sb
            .append("<P>")
            .append("Mean actions/turn ")
            .append(Definitions.twodp.format((double) actionsPerTurn / gameLength))
            .append(" actions.")
            .append("</P>");
      }
      // cumStateSpace sums log10 of the branching factor over each game's moves, so this mean is a
      // base-10 exponent.
      if (stateSpaceSampleCount > 0)
      {
        sb
            .append("<P>")
            .append("State space estimate 10^")
            .append(Definitions.twodp.format(cumStateSpace / stateSpaceSampleCount))
            .append(".")
            .append("</P>");
      }

      sb.append("<HR/>");
    }
  }

  /**
   * Play a game between the AIs.
   *
   * @param domains Playing a game within the domain.
   * @param searches  The AIs we are having a battle of wits with.
   * @return Statistics for the game.
   */
  public static final Play.PlayStats play(Domain[] domains, Search[] searches)
  {
    // domains and searches are indexed by seat, and domains[0] serves as the reference for
    // terminal state, owner and action count; every move is applied to all domains so they stay in
    // step.
    Play.PlayStats stats = new Play.PlayStats();

    stats.aiFatalError = new boolean[searches.length];
    stats.move3its = new long[searches.length];
    stats.move3secs = new double[searches.length];

    long startTime = System.nanoTime();
    int counter = 0;

    // counter is pre-incremented, so the loop runs at most for counter values 1 to 3, giving up to
    // three random moves before the searches take over.
    try
    {
      // Up to three random opening moves.
      while (++counter < 4 && (!domains[0].isTerminal()))
      {
        // gameLength counts these random moves as well.
        ++stats.gameLength;

        int actionCount = domains[0].numActions();

        // One-choice moves add log10(1) = 0 anyway; the guard also keeps log10(0) out of the sum.
        if (actionCount > 1) stats.gameTreeComplexityEstimate += Math.log10(actionCount);
        stats.actionCount += actionCount;

        // Make move.
        int n = ThreadLocalRandom.current().nextInt(actionCount);

        // Parallel action applied to both domains.
        for (int i = 0; i < searches.length; i++)
        {
          domains[i].applyNthAction(n);
        }
      }
    } catch (Exception e3)
    {
      // Any exception during the opening marks a domain error and ends the game at once with its
      // elapsed time.
      e3.printStackTrace();
      stats.domFatalError = true;
      stats.playoutTime = System.nanoTime() - startTime;
      return stats;
    }

    // Game.
    try
    {
      while (!domains[0].isTerminal())
      {
        ++stats.gameLength;

        // Each side searches its own domain, so it plays with its own heuristic weights.
        int toMove = domains[0].getOwner();
        Search s = searches[toMove - 1];
        String action;

        try
        {
          // The null arguments are passed as they stand.
          action = s.search(null, domains[toMove - 1], null);
        } catch (Exception e)
        {
          // A failed search flags that seat and ends the game; playGame scores this as a loss for
          // that seat.
          stats.aiFatalError[toMove - 1] = true;
          e.printStackTrace();
          stats.playoutTime = System.nanoTime() - startTime;
          return stats;
        }

        // From the third move on, record the search statistics once per player.
        if (stats.gameLength >= 3)
        {
          Integer its = (Integer) s.stats().get("Iterations");

          if (its != null && stats.move3its[toMove - 1] == 0)
          {
            stats.move3its[toMove - 1] = its;
            stats.move3secs[toMove - 1] = (Double) s.stats().get("Seconds");
          }
        }

        // The action count is read before the chosen action is applied, so it is the branching
        // factor at the state that was searched.
        int actionCount = domains[0].numActions();

        if (actionCount > 1) stats.gameTreeComplexityEstimate += Math.log10(actionCount);
        stats.actionCount += actionCount;

        // Apply the chosen action to every domain.
        for (int i = 0; i < searches.length; i++)
        {
          // The chosen action is applied by its string form through DomainUtils.
          DomainUtils.applyAction(domains[i], action);
        }
      }
    } catch (Exception e4)
    {
      e4.printStackTrace();

      stats.domFatalError = true;
      stats.playoutTime = System.nanoTime() - startTime;
      return stats;
    }

    stats.playoutTime = System.nanoTime() - startTime;
    return stats;
  }

  /**
   * One game.
   */
  private static float playGame
  (
      Domain d1,
      Domain d2,
      Search s1,
      Search s2,
      List<String> params,
      int p1,
      int p2,
      RStats rs
  )
  {
    // Prints the pairing, with index -1 shown as Identity.
    System.out.println
        (
            (p1 >= 0 ? params.get(p1) : "Identity")
                + " vs "
                + (p2 >= 0 ? params.get(p2) : "Identity")
        );

    Play.PlayStats stats = play(new Domain[]{d1, d2}, new Search[]{s1, s2});

    rs.logStats(stats, p1, p2);

    // The score is from the perspective of the first player, i.e. -1 for a first player loss.
    float result;
    // && binds tighter than ||, so the result is 0 when the domain failed or when both searches
    // failed.
    if (stats.domFatalError || stats.aiFatalError[0] && stats.aiFatalError[1])
    {
      result = 0;
    } else
    {
      // If only one search failed, its opponent is scored as the winner.
      if (stats.aiFatalError[0])
        result = -1;
      else if (stats.aiFatalError[1])
        result = 1;
      else
        result = d1.mcScore(HeuristicsRankings.WHITE);
    }

    // A mcScore value other than 1, 0 or -1 goes to none of the log methods but is still counted
    // in totalPlayed.
    if (result == 1)
    {
      rs.logWinFirst(p1, p2);
    } else if (result == 0)
    {
      rs.logDraw(p1, p2);
    } else if (result == -1)
    {
      rs.logLossFirst(p1, p2);
    }

    ++rs.totalPlayed;

    return result;
  }

  /**
   * Plays a single game and counts it for each side that is a weight index.
   */
  private static void playMatch
  (
      Domain d1,
      Domain d2,
      List<String> params,
      Search s1,
      Search s2,
      int p1,
      int p2,
      RStats rs
  )
  {
    playGame(d1, d2, s1, s2, params, p1, p2, rs);
    if (p1 >= 0) ++rs.gamesPlayed[p1];
    if (p2 >= 0) ++rs.gamesPlayed[p2];
  }

  private static Domain paramDomain(Map<String, Object> json, List<String> params, int pIdx, boolean invert, double magnify) throws
      FactoryException
  {
    // The deep copy leaves json unchanged, which lets callers pass the same config for several
    // domains.
    Map<String, Object> domConfig = JSONUtilities.deepCopy(json);

    // Only pIdx is changed, read from the original json with a default of 1 and truncated to int.
    // For example, a value of 3 with magnify 10 becomes 30, or 0 when inverted (3 / 10 = 0.3). A
    // pIdx of -1 matches no index, so the copy is returned unchanged (Identity).
    if (magnify > 0.0)
    {
      // If there is a positive magnification factor, only pIdx is changed: its value is
      // multiplied by the factor, or divided by it when inverted.
      for (int i = 0; i < params.size(); i++)
      {
        String s = params.get(i);
        if (i == pIdx)
        {
          int val = JSONUtilities.findInt(json, s, 1);
          JSONUtilities.setParameter(domConfig, s, invert ? (int) (val / magnify) : (int) (val * magnify));
        }
      }
    } else
    {
      // If there is no magnification factor, set all parameters to one except for pIdx
      // which is zero or 10.
      for (int i = 0; i < params.size(); i++)
      {
        String s = params.get(i);
        if (i == pIdx)
        {
          JSONUtilities.setParameter(domConfig, s, invert ? 0 : 10);
        } else
        {
          JSONUtilities.setParameter(domConfig, s, 1);
        }
      }
    }

    // The domain is built from the modified copy by GenericFactory.
    return (Domain) GenericFactory.instance(null, domConfig, null);
  }

  /**
   * Each value in turn is emphasised (see paramDomain) and every ordered pair of values plays one game,
   * to evaluate which weighting gives the best strength.
   */
  private static int report
  (
      StringBuilder report,
      DomainWrapper wrapper,
      List<String> vals,
      WorkerListener listener,
      Search s1,
      Search s2,
      boolean invert,
      int offset,
      double magnify
  ) throws FactoryException
  {
    int n = vals.size();

    // Offset supports the fact that the report may contain a variety of information other
    // than the one being contemplated here.
    int played = offset;

    RStats rs = new RStats(n);

    for (int p1 = 0; p1 < n; p1++)
    {
      for (int p2 = 0; p2 < n; p2++)
      {
        if (p2 != p1)
        {
          // A fresh shallow copy per game, so a generated seed is new for each game when the
          // wrapper's config has none.
          Map<String, Object> config = new HashMap<>();
          config.putAll(wrapper.domConfig());

          // Both domains of a game share the same randomSeed for their starting conditions.
          if (!JSONUtilities.containsKey(config, "randomSeed"))
          {
            // The seed is set once before both paramDomain copies are made, so d1 and d2 start
            // alike, which play needs to apply the same opening index to both.
            config.put("randomSeed", FastMaths.nextLong(ThreadLocalRandom.current()));
          }

          // Fine to reuse domain config.
          Domain d1 = paramDomain(config, vals, p1, invert, magnify);
          Domain d2 = paramDomain(config, vals, p2, invert, magnify);

          playMatch(d1, d2, vals, s1, s2, p1, p2, rs);

          ++played;
          listener.reportProgress(played);

          StringBuilder sb = new StringBuilder();

          // Progress line with running totals for this section only.
          sb.append("plays:" + rs.totalPlayed);

          if (rs.errors > 0)
          {
            sb.append(", errors:" + rs.errors);
          }

          sb.append
              (
                  ", p1 wins:" + 100 * rs.startPlayerwins / rs.totalPlayed + "%, draws:" + 100 * rs.draws / rs.totalPlayed + "%"
              );

          System.out.println
              (
                  sb.toString()
              );

          listener.reportProgress(sb.toString());
        }
      }
    }

    // Bayes ranking followed by game summary.
    rs.reportBayes(report, vals);
    rs.reportGameSummary(report);

    return played;
  }

  /**
   * Each value in turn plays against the unmodified domain (Identity), once moving first and once moving
   * second, showing how large the differences against Identity are.
   */
  private static int nullReport
  (
      StringBuilder report,
      DomainWrapper wrapper,
      List<String> vals,
      WorkerListener listener,
      Search s1,
      Search s2,
      boolean invert,
      int offset,
      double magnify
  ) throws FactoryException
  {
    int n = vals.size();

    // Offset supports the fact that the report may contain a variety of information other
    // than the one being contemplated here.
    int played = offset;

    RStats rs = new RStats(n);

    // Two games per weight, one with each side moving first, 2n in total.
    for (int p1 = 0; p1 < n; p1++)
    {
      Map<String, Object> config = new HashMap<>();
      config.putAll(wrapper.domConfig());
      if (!JSONUtilities.containsKey(config, "randomSeed"))
      {
        config.put("randomSeed", FastMaths.nextLong(ThreadLocalRandom.current()));
      }

      Domain d1 = paramDomain(config, vals, p1, invert, magnify);
      // pIdx -1 changes no weight, giving the Identity domain.
      Domain d2 = paramDomain(config, vals, -1, invert, magnify);

      // Identity is passed as -1, so only the weight's side is recorded in the per-weight arrays.
      playMatch(d1, d2, vals, s1, s2, p1, -1, rs);

      ++played;
      listener.reportProgress(played);

      StringBuilder sb = new StringBuilder();

      sb.append("plays:" + rs.totalPlayed);

      if (rs.errors > 0)
      {
        sb.append(", errors:" + rs.errors);
      }

      sb.append
          (
              ", p1 wins:" + 100 * rs.startPlayerwins / rs.totalPlayed + "%, draws:" + 100 * rs.draws / rs.totalPlayed + "%"
          );

      System.out.println
          (
              sb.toString()
          );

      listener.reportProgress(sb.toString());

      // Swapped; Identity moves first.
      Domain d11 = paramDomain(config, vals, p1, invert, magnify);
      Domain d21 = paramDomain(config, vals, -1, invert, magnify);
      playMatch(d21, d11, vals, s2, s1, -1, p1, rs);

      ++played;
      listener.reportProgress(played);

      StringBuilder sb1 = new StringBuilder();
      sb1.append("plays:" + rs.totalPlayed);

      if (rs.errors > 0)
      {
        sb1.append(", errors:" + rs.errors);
      }

      sb1.append
          (
              ", p1 wins:" + 100 * rs.startPlayerwins / rs.totalPlayed + "%, draws:" + 100 * rs.draws / rs.totalPlayed + "%"
          );

      System.out.println
          (
              sb1.toString()
          );

      listener.reportProgress(sb1.toString());

    }

    // Bayes ranking followed by game summary.
    rs.reportBayes(report, vals);
    rs.reportGameSummary(report);

    return played;
  }

  /**
   * Defaults matching the fallback values test uses when a key is absent.
   */
  public static Map<String, Object> params()
  {
    Map<String, Object> settings = new HashMap<>();

    settings.put("factor", 10);
    settings.put("thinkTime", 0.1);
    settings.put("uctThinkTime", 1.0);
    settings.put("vsGUCT", Boolean.FALSE);
    settings.put("vsUCT", Boolean.FALSE);
    settings.put("vsAB", Boolean.TRUE);
    settings.put("vsFullAB", Boolean.TRUE);
    settings.put("vsMM", Boolean.TRUE);
    settings.put("nullTest", Boolean.TRUE);
    settings.put("invert", Boolean.TRUE);

    return settings;
  }

  public static String test(DomainWrapper wrapper, WorkerListener listener, Map<String, Object> params) throws Exception
  {
    double factor = JSONUtilities.findDouble(params, "factor", 10.0);

    double testThinkTime = JSONUtilities.findDouble(params, "thinkTime", 0.1);

    double uctThinkTime = JSONUtilities.findDouble(params, "uctThinkTime", 1.0);

    boolean vsGUCT = JSONUtilities.findBoolean(params, "vsGUCT", false);

    boolean vsUCT = JSONUtilities.findBoolean(params, "vsUCT", false);

    boolean vsAB = JSONUtilities.findBoolean(params, "vsAB", true);

    boolean vsFullAB = JSONUtilities.findBoolean(params, "vsFullAB", true);

    boolean vsMM = JSONUtilities.findBoolean(params, "vsMM", true);

    boolean invert = JSONUtilities.findBoolean(params, "invert", true);

    boolean nullTest = JSONUtilities.findBoolean(params, "nullTest", true);

    // UCT and GUCT get uctThinkTime as maxSearchSecs, while AlphaBeta and Minimax get thinkTime.
    Search sGUCT = new GUCT();
    Map<String, Object> aiParams4 = sGUCT.defaults();
    aiParams4.put("maxSearchSecs", uctThinkTime);
    sGUCT.init(aiParams4);

    Search sUCT = new UCT();
    Map<String, Object> aiParams3 = new UCT().defaults();
    aiParams3.put("maxSearchSecs", uctThinkTime);
    sUCT.init(aiParams3);

    Search sAB = new AlphaBeta();
    Map<String, Object> aiParams2 = new AlphaBeta().defaults();
    aiParams2.put("maxSearchSecs", testThinkTime);
    sAB.init(aiParams2);

    Search sMM = new Minimax();
    Map<String, Object> aiParams1 = new Minimax().defaults();
    aiParams1.put("maxSearchSecs", testThinkTime);
    sMM.init(aiParams1);

    // The parameter keys evaluated are the numeric entries in the heuristics section
    // of the config.
    List<String> vals = new ArrayList<>();

    // Expects a "heuristics" map in the domain config; non-numeric entries are skipped, and the
    // order of weights follows the map's iteration order.
    Map<String, Object> options = (Map<String, Object>) wrapper.domConfig().get("heuristics");
    for (Map.Entry<String, Object> ent : options.entrySet())
    {
      if (ent.getValue() instanceof Number)
      {
        vals.add(ent.getKey());
      }
    }

    // Report how many games we will be playing.
    int n = vals.size();
    // For example, with n = 4, allPlayAll = 12; invert adds 12 and nullTest adds 8, giving 32,
    // which is then multiplied by the number of flags set among vsMM, vsAB and vsFullAB.
    int allPlayAll = n * (n - 1);
    int total = allPlayAll;
    if (invert) total += allPlayAll;
    if (vsUCT) total += allPlayAll * 2;
    if (vsGUCT) total += allPlayAll * 2;
    if (nullTest) total += n * 2;

    int multiplier = 0;
    if (vsMM) ++multiplier;
    if (vsAB) ++multiplier;
    if (vsFullAB) ++multiplier;
    total *= multiplier;

    listener.startWork(total);

    // Starting state.
    StringBuilder sb = new StringBuilder();

    sb.append("<HTML><BODY>");

    // Play games.
    int played = 0;
    // played is passed as each section's offset and replaced by its return value, so the
    // listener's progress keeps rising across sections.
    if (vsMM)
    {
      sb.append("<H1>Minimax</H1>");
      // factor is passed as magnify, so with a positive factor one weight is multiplied, or
      // divided when invert is true.
      played = report(sb, wrapper, vals, listener, sMM, sMM, false, played, factor);
      if (invert)
      {
        sb.append("<H1>MiniMax (inverted)</H1>");
        played = report(sb, wrapper, vals, listener, sMM, sMM, true, played, factor);
      }

      if (vsUCT)
      {
        sb.append("<H1>Minimax (1st) vs UCT (2nd)</H1>");

        played = report(sb, wrapper, vals, listener, sMM, sUCT, false, played, factor);

        sb.append("<H1>UCT(1st) vs Minimax(2nd)</H1>");

        played = report(sb, wrapper, vals, listener, sUCT, sMM, false, played, factor);
      }

      if (vsGUCT)
      {
        sb.append("<H1>Minimax (1st) vs GUCT (2nd)</H1>");

        played = report(sb, wrapper, vals, listener, sMM, sGUCT, false, played, factor);

        sb.append("<H1>GUCT(1st) vs Minimax(2nd)</H1>");

        played = report(sb, wrapper, vals, listener, sGUCT, sMM, false, played, factor);
      }

      if (nullTest)
      {
        sb.append("<H1>Minimax vs Identity</H1>");

        // The Identity comparison always uses the non-inverted scaling.
        played = nullReport(sb, wrapper, vals, listener, sMM, sMM, false, played, factor);
      }
    }

    if (vsAB)
    {
      sb.append("<H1>AlphaBeta</H1>");
      played = report(sb, wrapper, vals, listener, sAB, sAB, false, played, factor);
      if (invert)
      {
        sb.append("<H1>AlphaBeta (inverted)</H1>");
        played = report(sb, wrapper, vals, listener, sAB, sAB, true, played, factor);
      }

      if (vsUCT)
      {
        sb.append("<H1>AlphaBeta vst UCT</H1>");

        played = report(sb, wrapper, vals, listener, sAB, sUCT, false, played, factor);

        sb.append("<H1>UCT vs AlphaBeta</H1>");

        played = report(sb, wrapper, vals, listener, sUCT, sAB, false, played, factor);
      }

      if (vsGUCT)
      {
        sb.append("<H1>AlphaBeta vst GUCT</H1>");

        played = report(sb, wrapper, vals, listener, sAB, sGUCT, false, played, factor);

        sb.append("<H1>GUCT vs AlphaBeta</H1>");

        played = report(sb, wrapper, vals, listener, sGUCT, sAB, false, played, factor);
      }

      if (nullTest)
      {
        sb.append("<H1>AlphaBeta vs Identity</H1>");

        played = nullReport(sb, wrapper, vals, listener, sAB, sAB, false, played, factor);
      }
    }

    sb.append("</BODY></HTML>");

    listener.endWork("Search complete");

    return sb.toString();
  }
}
