/*
 * Measures how a per-turn time split affects AlphaBeta play in Santorini. The test plays n
 * random-power games between a reference search given refT seconds per action and a variant that
 * spends startT on a turn's first action and subsequentT on the rest. The reference alternates
 * between moving first and second, and after each game the running score and a 95% Bayesian
 * interval are printed. At the end, an HTML table of wins, draws, mean length and the interval is
 * returned.
 */
package aiai.analysis.game.santorini;

import aiai.core.Definitions;
import aiai.core.domain.DomainUtils;
import aiai.core.statistics.BayesianStats;
import aiai.core.statistics.ConfidenceIntervals;

import game.Santorini.SantoriniGame;

import java.util.Map;

import search.AlphaBeta;
import search.Search;
import search.WorkerListener;

public final class SantoriniTurnwiseTest {

  private SantoriniTurnwiseTest() { }

  public static final String test(WorkerListener listener, int n, double refT, double startT, double subsequentT) throws Exception {
    StringBuilder sb = new StringBuilder();
    int p1wins = 0;
    int draws = 0;
    int length = 0;
    listener.startWork(n);
    // s1 is the reference, s2 searches the first action of the variant's turn, and s2a searches
    // its remaining actions.
    Search s1 = new AlphaBeta();
    Search s2 = new AlphaBeta();
    Search s2a = new AlphaBeta();
    // The reference side's player number; it starts at 1 and alternates between 1 and 2.
    int firstOrSecond = 1;
    for (int round=0; round<n; round++) {
      // All three searches are rebuilt from their defaults every round, so each game starts with
      // fresh search settings.
      Map<String, Object> m1 = s1.defaults();
      m1.put("maxSearchSecs", refT);
      s1.init(m1);
      Map<String, Object> m2 = s2.defaults();
      m2.put("maxSearchSecs", startT);
      s2.init(m2);
      Map<String, Object> m2a = s2a.defaults();
      m2a.put("maxSearchSecs", subsequentT);
      s2a.init(m2a);

      final SantoriniGame dom1 = (SantoriniGame) SantoriniHelper.randomPowerGame(2, "TESTING",  null);
      System.out.println(new StringBuilder().append("==== Ref: ").append(dom1.getInitialStateDescription()).append(" ====").toString());
      while (!dom1.isTerminal()) {
        int turnId = dom1.turnNumber;
        if (dom1.getOwner() == firstOrSecond) {
          // A turn can take several actions; the reference keeps searching until the turn number
          // changes or the game ends.
          while (dom1.turnNumber == turnId && !dom1.isTerminal()) {
            String best = s1.search(null, dom1, null);
            DomainUtils.applyAction(dom1, best);
          }
        } else {
          // first action of the turn uses startT, the rest subsequentT
          String best = s2.search(null, dom1, null);
          DomainUtils.applyAction(dom1, best);
          while (dom1.turnNumber == turnId && !dom1.isTerminal()) {
            String best2 = s2a.search(null, dom1, null);
            DomainUtils.applyAction(dom1, best2);
          }
        }
      }
      length += dom1.historyCount();

      // p1wins counts reference wins, whichever side the reference played this round.
      if (dom1.mcScore(firstOrSecond) == 1) p1wins++;
      if (dom1.mcScore(firstOrSecond) == 0) draws++;
      // The running score counts a draw as half a win; for example, 3 wins and 2 draws after 5
      // rounds gives (6 + 2) / 10 = 0.8.
      BayesianStats bs = new BayesianStats((2 * p1wins + draws) / (2.0 * (round+1)), (round+1));
      System.out.println(new StringBuilder().append("---- Ref: ").append(Definitions.twodp.format(bs.w1)).append("+/-").append(Definitions.twodp.format(bs.range(ConfidenceIntervals.Z95))).append(" ----").toString());
      listener.reportProgress((round+1));
      // The Variable percentage is whatever remains after reference wins and draws, in integer
      // percent.
      listener.reportProgress(new StringBuilder()
          .append("Normal:").append(100*p1wins/(round+1)).append("%")
          .append("-").append("Draws:").append(100*draws/(round+1)).append("%")
          .append("-").append("Variable:").append(100*(round+1-p1wins-draws)/(round+1)).append("%")
          .toString()
      );
      // XOR with 3 swaps 1 and 2, so the reference changes seat each round.
      firstOrSecond ^= 3;
    }
    BayesianStats bs = new BayesianStats((2 * p1wins + draws) / (2.0 * n), n);
    sb.append("<HTML><BODY>");
    sb.append("<H1>Bias Calculator</H1>");
    sb.append("<P>")
        .append(s1.toString()).append(" (ref) ")
        .append("vs").append(" ")
        .append(startT).append(",").append(subsequentT)
        .append("</P>");
    sb.append("<TABLE>");
    sb.append("<TR><TH>").append("Search 1 (std) Wins").append("</TH><TD>")
        .append(p1wins).append("</TD></TR>");
    // Variant wins are derived as the games neither won by the reference nor drawn.
    sb.append("<TR><TH>").append("Search 2 (pv) Wins").append("</TH><TD>")
        .append(n-draws-p1wins).append("</TD></TR>");
    sb.append("<TR><TH>").append("Draws").append("</TH><TD>")
        .append(draws).append("</TD></TR>");
    sb.append("<TR><TH>").append("Mean Game Length").append("</TH><TD>")
        .append((length/n)).append("</TD></TR>");
    sb.append("<TR><TH>").append("CI").append("</TH><TD>")
        .append("95%").append("</TD></TR>");
    sb.append("<TR><TH>").append("Search 1 win ratio").append("</TH><TD>")
        .append(new StringBuilder().append(Definitions.twodp.format(bs.w1)).append("+/-").append(Definitions.twodp.format(bs.range(ConfidenceIntervals.Z95))).toString())
        .append("</TD></TR>");
    sb.append("</TABLE>");
    sb.append("</BODY></HTML>");
    listener.endWork("");
    return sb.toString();
  }

}
