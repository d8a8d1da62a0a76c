package aiai.analysis;

import aiai.analysis.utility.TestUtilities;
import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.statistics.BayesianStats;
import aiai.core.statistics.ConfidenceIntervals;
import aiai.core.utility.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import search.Search;
import search.SearchTypes;
import search.WorkerListener;

/**
 * Plays two searches against each other over many games and decides, using confidence intervals,
 * whether one is significantly better. Reports the outcome as HTML and appends each result to a
 * per-identifier text log.
 */
public class SearchComparator {

  private static final ConfidenceIntervals CI = ConfidenceIntervals.Z99;
  private static final int MIN_FIGHTS = 25;   // Minimum number of games before we sequentially test their significance.
  private static final int NUM_FIGHTS = 100;  // number of games to fight if none are stopped through reaching significance or irrelevance.
  /**
   * With 25 dummy games at 50%, a first win gives w = 0.5*(2+25)/(1+25) ≈ 0.519, not 1.0.
   */
  private static final int DUMMY_GAMES = 25;  // Dummy games to include in the stats calculations in order to reduce the impact of small sample sizes

  private static final String INDIFFERENT = "?";
  private static final String GOOD = "<span color=\"green\">\u2713</span>";
  private static final String BAD = "<span color=\"red\">\u2717</span>";

  static class AllStats {
    final BayesianStats bs;
    final int count;
    final double[] sumSecs;
    final int[] sumIts;

    public AllStats(BayesianStats bs, int count, double sumSecs[], int sumIts[]) {
      this.bs = bs;
      this.count = count;
      this.sumSecs = sumSecs;
      this.sumIts = sumIts;
    }
  }

  /**
   * Returns stats with w1 as s1's share of points over the real games only; dummy games are
   * excluded from the returned result. At least one game is always played, so g is never zero at
   * the division below.
   */
  private static AllStats calcStats(final WorkerListener listener, int progressSoFar, DomainWrapper dw, Search s1, Search s2) {

    // Play games between the two players, swapping sides each game.
    int total = 0;
    int g = 0;
    int progress = progressSoFar;
    double[] sumSecs = new double[2];
    int[] sumIts = new int[2];
    for (int ct = 0; ct < NUM_FIGHTS; ct++) {
      listener.reportProgress(progress++);
      final Domain dom = dw.newInstance();
      // Odd games put s2 first, so that neither search always keeps the advantage of moving first.
      final boolean isOdd = (ct & 1) == 1;
      // PlayStats arrays are indexed by seat, so on odd games index 0 holds s2's time and
      // iterations. The sums below map seats back to searches, so index 0 is always s1.
      Play.PlayStats stats = Play.play(0, dom, isOdd ? new Search[] { s2, s1 } : new Search[] { s1, s2 });
      sumSecs[0] += stats.sumSecs[isOdd ? 1 : 0];
      sumSecs[1] += stats.sumSecs[isOdd ? 0 : 1];
      sumIts[0] += stats.sumIts[isOdd ? 1 : 0];
      sumIts[1] += stats.sumIts[isOdd ? 0 : 1];
      // Scoring from seat 2 on odd games keeps the score from s1's point of view, whichever seat
      // it sat in.
      final int score = dom.mcScore(isOdd ? 2 : 1);
      // Score is taken as -1, 0 or 1; adding 1 gives 0, 1 or 2 points per game. Halving total/g
      // gives a win rate in the range 0 to 1.
      total += score + 1;  // convert score to 2,1,0 form
      g++;

      // Use a weighted average of sorts. Introduce pseudo games with a result of 50% so as to
      // reduce the impact of a small sample size.
      double w = 0.5 * ( total + DUMMY_GAMES ) / ( g + DUMMY_GAMES );
      BayesianStats bs = new BayesianStats(w, g + DUMMY_GAMES);

      // Detect if we can stop early because we have statistical significance
      if (g >= MIN_FIGHTS) {
        // If the lower bound is above 0.5, s1 is significantly better and no further games are
        // needed.
        if (bs.lowerBound(CI) > 0.5) {
          System.out.println(dom.name() + ": early exit after " + g + " games - #1 best - weighted=" + bs.lowerBound(CI) + ", true=" + (total * 0.5 / (g)));
          break;
        }
        if (bs.upperBound(CI) < 0.5) {
          System.out.println(dom.name() + ": early exit after " + g + " games - #2 best - weighted=" + bs.upperBound(CI) + ", true=" + (total * 0.5 / (g)));
          break;
        }

        // Detect if the result is irrelevant for statistical significance at the end of the 100 fights
        int remaining = NUM_FIGHTS - g;
        // Best case has s1 winning every remaining game at 2 points each. With total=60 after
        // g=50: wHi = 0.5*(60+100)/100 = 0.8.
        double wHi = 0.5 * ( total + 2 * remaining) / NUM_FIGHTS;
        BayesianStats bsHi = new BayesianStats(wHi, NUM_FIGHTS);
        // Worst case has s1 losing every remaining game; with total=60, wLo = 0.3.
        double wLo = 0.5 * total / NUM_FIGHTS;
        BayesianStats bsLo = new BayesianStats(wLo, NUM_FIGHTS);
        if (bsHi.lowerBound(CI) > 0.5 || bsLo.upperBound(CI) < 0.5) {
          // A significant result can still be reached, so keep playing
        }
        else {
          System.out.println(dom.name() + ": early exit after " + g + " games - inconclusive - hi/lb=" + bsHi.lowerBound(CI) + ", lo/ub=" + bsLo.upperBound(CI) + ", true=" + (total * 0.5 / g));
          break;
        }
      }

      System.out.println(dom.name() + ": " + g + ", w=" + Definitions.twodp.format(bs.w1*100.0) + "±" + Definitions.twodp.format(bs.range(CI)*100.0)
              +", s1 its/s=" + (sumSecs[0] <= 0 ? "##" : Definitions.twodp.format(sumIts[0] / sumSecs[0]))
              +", s2 its/s=" + (sumSecs[1] <= 0 ? "##" : Definitions.twodp.format(sumIts[1] / sumSecs[1])));
    }

    // return the result
    double w = 0.5 * total / g;
    // The final stats use only the real games, so the verdict here can differ from the
    // dummy-weighted one that stopped the loop.
    BayesianStats bs = new BayesianStats(w, g);
    return new AllStats(bs, g, sumSecs, sumIts);
  }

  public static String test(String identifier, final WorkerListener listener, Search s1, Search s2, String s1d, String s2d) throws Exception {
    return test(identifier, listener, s1, s2, s1d, s2d, null);
  }

  /**
   * Compare the two search algorithms against all the games that we can find.
   *
   * @return The results as an HTML string.
   */
  public static String test(String identifier, final WorkerListener listener, Search s1, Search s2, String s1d, String s2d, String start) throws Exception {
    List<String> matchingFiles = FileUtils.findMatchingFiles("mgl", "mgl");
    return test(identifier, matchingFiles, listener, s1, s2, s1d, s2d, start);
  }

  /**
   * Compare the two search algorithms against the given games, resuming after the last checked file
   * or after the file matching the optional starting pos.
   *
   * @return The results as an HTML string.
   */
  public static String test(String identifier, List<String>matchingFiles, final WorkerListener listener, Search s1, Search s2, String s1d, String s2d, String start) throws Exception {
    StringBuilder sb = new StringBuilder(1000);
    // Find where to resume in the list of files
    String key = identifier + "_lastChecked";
    // The last finished file is stored in user preferences under this key, so an interrupted run
    // resumes after it. indexOf gives -1 when there is none, and the increment below then starts
    // at 0.
    String previous = Preferences.userNodeForPackage(SearchComparator.class).get(key, "");
    int pos = matchingFiles.indexOf(previous);
    // An explicit start overrides the stored resume point. If no file matches, pos ends at size
    // and nothing is played.
    if (start != null) {
      for( pos = 0; pos < matchingFiles.size(); pos++) {
        String filename = matchingFiles.get(pos);
        if (TestUtilities.isProbablySameFile(filename, start)) {
          break;
        }
      }
    }
    // Moves past the matched or last-checked file, so that file itself is not replayed.
    pos++;

    // Progress is sized at NUM_FIGHTS per file. Files skipped by resuming or early exits mean the
    // bar need not reach its end.
    listener.startWork(matchingFiles.size() * NUM_FIGHTS);
    int progress = 0;

    sb.append("<html><body>");
    sb.append("<h1>Search comparison</h1>");
    sb.append("<table rules=\"all\">");
    sb.append("<tr><th>File</th><th>"+s1d+"</th><th>"+s2d+"</th><th>Results</th></tr>\n");

    for (; pos<matchingFiles.size(); pos++) {

      String filename = matchingFiles.get(pos);
      listener.reportProgress(progress++);

      // Play out the mgl and store the results
      try {
        if (!TestUtilities.isValid(filename)) {
          logResults(identifier, filename, s1d, s2d, null, "Skipped (not valid)");
          continue;
        }
        DomainWrapper dw = DomainWrapper.defaultForTesting(filename);
        if (dw.domain().isHeuristic()) {
          // Heuristic domains are played only if at least one of the two searches supports
          // heuristics.
          if (!s1.searchTypes().contains(SearchTypes.HEURISTIC) &&
                  !s2.searchTypes().contains(SearchTypes.HEURISTIC)) {
            logResults(identifier, filename, s1d, s2d, null, "Skipped (not compatible with search)");
            continue;
          }
        }

        // Uses pos rather than a running counter as the progress offset, so the bar reflects
        // absolute position in the file list.
        AllStats as = calcStats(listener,  pos * NUM_FIGHTS, dw, s1, s2);
        sb.append("<tr><td>"+filename+"</td><td>");
        if (as.bs.lowerBound(CI) > 0.5) {
          sb.append(GOOD).append("</td><td>").append(BAD);
        }
        else if (as.bs.upperBound(CI) < 0.5) {
          sb.append(BAD).append("</td><td>").append(GOOD);
        }
        else {
          sb.append(INDIFFERENT).append("</td><td>").append(INDIFFERENT);
        }
        sb.append("</td><td>" + Definitions.twodp.format(as.bs.w1 * 100.0) + "±" + Definitions.twodp.format(as.bs.range(CI)*100.0) + "</td></tr>\n");
        listener.reportProgress(filename+": " +Definitions.twodp.format(as.bs.w1 * 100.0) + "±" + Definitions.twodp.format(as.bs.range(CI)*100.0));
        logResults(identifier, filename, s1d, s2d, as, "");
      } catch (Exception e) {
        e.printStackTrace();
        logResults(identifier, filename, s1d, s2d, null, "Error");
      }
      // Recorded after skips and errors too, so a failing file is not retried on resume.
      Preferences.userNodeForPackage(SearchComparator.class).put(key, filename);
    }

    sb.append("</table>");
    sb.append("</body></html>");

    listener.endWork("Search complete");

    // Cleared once the whole list is done, so the next run starts from the beginning.
    Preferences.userNodeForPackage(SearchComparator.class).remove(key);
    return sb.toString();
  }

  /**
   * Appends one line per file to analysis/compare/<identifier>.txt under the app location. Stats
   * are written when present; otherwise the message is written.
   */
  private static void logResults(String identifier, String filename, String s1d, String s2d, AllStats as, String message) throws java.io.IOException {
    // Append the results for this file to the log for this identifier.
    String baseFolder = FileUtils.getAppLocation();
    File base = new File(baseFolder);
    File folder = new File(base, "analysis/compare");
    // mkdirs result is ignored; a failure surfaces when the FileWriter opens.
    if (!folder.exists())
      folder.mkdirs();
    File file = new File(folder, identifier + ".txt");
    // The writer opens in append mode, so results from resumed runs accumulate in the same log.
    try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, true))) {
      bw.write(filename);
      bw.write(": ");
      if (as != null) {
        bw.write("t=");
        bw.write(Definitions.twodp.format(as.sumSecs[0] + as.sumSecs[1]));
        bw.write(",");
        bw.write(s1d);
        bw.write(" its/s=");
        bw.write(as.sumSecs[0] <= 0 ? "##" : Definitions.twodp.format(as.sumIts[0] / as.sumSecs[0]));
        bw.write(",");
        bw.write(s2d);
        bw.write(" its/s=");
        bw.write(as.sumSecs[1] <= 0 ? "##" : Definitions.twodp.format(as.sumIts[1] / as.sumSecs[1]));
        bw.write(",");
        if (as.bs.lowerBound(CI) > 0.5) {
          bw.write(s1d);
          bw.write(" is best. w=");
        }
        else if (as.bs.upperBound(CI) < 0.5) {
          bw.write(s2d);
          bw.write(" is best. w=");
        }
        else {
          bw.write(" unclear. w=");
        }
        bw.write(Definitions.twodp.format(as.bs.w1 * 100.0) + "±" + Definitions.twodp.format(as.bs.range(CI) * 100.0));
        bw.write("\n");
      } else {
        bw.write(message);
        bw.write("\n");
      }
    }
  }

  /**
   * Compare the two search algorithms on the given game.
   *
   * @return The results as an HTML string.
   */
  public static String test(WorkerListener listener, DomainWrapper dw, Search s1, Search s2, String s1d, String s2d) {
    StringBuilder sb = new StringBuilder(1000);
    listener.startWork(NUM_FIGHTS);

    sb.append("<html><body>");
    sb.append("<h1>Search comparison</h1>");
    sb.append("<table rules=\"all\">");
    sb.append("<tr><th>File</th><th>"+s1d+"</th><th>"+s2d+"</th><th>Results</th></tr>\n");

    AllStats as = calcStats(listener,  0, dw, s1, s2);
    BayesianStats bs = as.bs;

    sb.append("<tr><td>Current Game</td><td>");
    if (bs.lowerBound(CI) > 0.5) {
      sb.append(GOOD).append("</td><td>").append(BAD);
    }
    else if (bs.upperBound(CI) < 0.5) {
      sb.append(BAD).append("</td><td>").append(GOOD);
    }
    else {
      sb.append(INDIFFERENT).append("</td><td>").append(INDIFFERENT);
    }
    sb.append("</td><td>" + Definitions.twodp.format(bs.w1*100) + "±" + Definitions.twodp.format(bs.range(CI)*100) + " after "+bs.n+" games" + "</td></tr>\n");

    sb.append("</table>");
    sb.append("</body></html>");

    listener.endWork("Search complete");

    return sb.toString();
  }
}
