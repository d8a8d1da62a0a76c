/*
 * Measures how many random Monte Carlo playouts per second a game domain sustains and renders the
 * results as HTML table rows. oneTest reports one wrapped domain and allTests walks every matching
 * game file; both hand each domain to singleReport. singleReport runs one warmup trial and then 60
 * timed trials, folding each trial's Stats into an AccumulatedStats to derive means, standard
 * deviations and extremes. Each playout picks uniformly random actions from a fresh or copied
 * domain until the game ends or a move cap is reached. When the warmup trial is fast enough, a
 * second row is measured with a fixed playout count and a 48-bit linear congruential generator
 * whose static state is shared across calls.
 */
package aiai.analysis.statistics;

import aiai.analysis.utility.Formatting;
import aiai.analysis.utility.TestUtilities;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FileUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.SplittableRandom;
import java.util.concurrent.ThreadLocalRandom;

import search.WorkerListener;

public class MCPlayoutsPerSecond {

  /**
   * Warmup playouts per trial above which singleReport adds the fixed-count measurement; it is
   * also the unit that the fixed run length is rounded down to.
   */
  private static final int    HIGH_PERFORMANCE_THRESHHOLD = 100000;
  private static final int    WARMUP                    = 1;
  private static final int    SAMPLE_SIZE              = 60;
  private static final int    SAMPLE_TIME              = 1000;
  /**
   * Caps the random actions applied in one playout, so a game that never reaches a terminal state
   * still ends.
   */
  private static final int    MAX_MOVES_PER_GAME       = 10000;

  /**
   * Builds a complete HTML page with the header row and one domain's results, which is two rows
   * when the high-performance pass triggers.
   */
  public static String oneTest(DomainWrapper dw) throws Exception {
    StringBuilder sb = new StringBuilder(1000);
    sb.append("<!DOCTYPE html lang=\"en\">");
    sb.append("<html>");
    {
      sb.append("<header>");
      sb.append("<meta charset=\"UTF-8\">");
      sb.append("<title>Monte Carlo Playouts/Second</title>");
      sb.append(Formatting.styleSheet());
      sb.append("</header>");
    }
    sb.append("<body>");
    {
      sb.append("<h2>MC Playouts/Second</h2>");
      // With WARMUP 1 and SAMPLE_TIME 1000 this reads as 1000 ms of warmup and 60 trials of 1000ms
      // each.
      sb.append("<p>Conditions: "+(WARMUP*SAMPLE_TIME)+" ms warmup for the hotspot compiler." +
                " "+SAMPLE_SIZE+" trials of "+SAMPLE_TIME+"ms each.</p>");
      sb.append("<table class=\"compact_report\">");
        sb.append("<tr>");
          sb.append("<th>Filename</th>");
          sb.append("<th>MC Playouts/s</th>");
          sb.append("<th>Min</th>");
          sb.append("<th>Max</th>");
          sb.append("<th>SD</th>");
          sb.append("<th>Mean Nodes/sec</th>");
          sb.append("<th>SD Nodes/sec</th>");
          sb.append("<th>Mean Game Length</th>");
          sb.append("<th>SD Game Length</th>");
          sb.append("<th>Min Game Length</th>");
          sb.append("<th>Max Game Length</th>");
          sb.append("<th>Mean Branching Factor</th>");
          sb.append("<th>SD Branching Factor</th>");
          sb.append("<th>Min Branching Factor</th>");
          sb.append("<th>Max Branching Factor</th>");
        sb.append("</tr>");
        MCPlayoutsPerSecond.singleReport(sb, dw);
      sb.append("</table>");
      sb.append("<p>Note: where HIGH PERF appears after a filename, the code has detected a game " +
                "with an unusually high number of playouts per second, and performed an alternative method of measurement.  " +
                "The alternative measurement reduces test overhead by " +
                "(a) using a faster random number generator (George Marsaglia's XORShift), and " +
                "(b) running for a fixed number of iterations rather than a fixed period of time, to avoid checking the " +
                "system clock during the tests.</p>");
    }
    sb.append("</body></html>");
    return sb.toString();
  }

  public static String allTests(WorkerListener listener) throws Exception {
    StringBuilder sb = new StringBuilder(1000);

    List<String> matchingFiles = FileUtils.findMatchingFiles("mgl", "mgl");
    // Sorting gives the report rows a stable alphabetical file order.
    Collections.sort(matchingFiles);
    // Progress is reported as the index of the file about to be processed, so the last value sent
    // is size minus one; endWork is called only after the table is closed.
    listener.startWork(matchingFiles.size());
    int progress = 0;

    sb.append("<!DOCTYPE html lang=\"en\">");
    sb.append("<html>");
    {
      sb.append("<header>");
      sb.append("<meta charset=\"UTF-8\">");
      sb.append("<title>Monte Carlo Playouts/Second</title>");
      sb.append(Formatting.styleSheet());
      sb.append("</header>");
    }
    sb.append("<body>");
    {
      sb.append("<h2>MC Playouts/Second</h2>");
      sb.append("<p>Conditions: "+(WARMUP*SAMPLE_TIME)+" ms warmup for the hotspot compiler." +
                " "+SAMPLE_SIZE+" trials of "+SAMPLE_TIME+"ms each.</p>");
      sb.append("<table class=\"compact_report\">");
        sb.append("<tr>");
          sb.append("<th>Filename</th>");
          sb.append("<th>MC Playouts/s</th>");
          sb.append("<th>Min</th>");
          sb.append("<th>Max</th>");
          sb.append("<th>SD</th>");
          sb.append("<th>Mean Nodes/sec</th>");
          sb.append("<th>SD Nodes/sec</th>");
          sb.append("<th>Mean Game Length</th>");
          sb.append("<th>SD Game Length</th>");
          sb.append("<th>Min Game Length</th>");
          sb.append("<th>Max Game Length</th>");
          sb.append("<th>Mean Branching Factor</th>");
          sb.append("<th>SD Branching Factor</th>");
          sb.append("<th>Min Branching Factor</th>");
          sb.append("<th>Max Branching Factor</th>");
        sb.append("</tr>");
        for(String filename : matchingFiles) {
          listener.reportProgress(progress++);
          listener.reportProgress(FileUtils.relativeFilename(filename));
          // An exception or error for one file is printed and the loop moves on; any rows
          // singleReport already appended for that file stay in the table.
          try {
            if (!TestUtilities.isValid(filename)) {
              continue;
            }
            DomainWrapper dw = DomainWrapper.defaultForTesting(filename);
            MCPlayoutsPerSecond.singleReport(sb, dw);
          } catch(Throwable t) {
            t.printStackTrace();
          }
        }
      sb.append("</table>");
      sb.append("<p>Note: where HIGH PERF appears after a filename, the code has detected a game " +
                "with an unusually high number of playouts per second, and performed an alternative method of measurement.  " +
                "The alternative measurement reduces test overhead by " +
                "(a) using a faster random number generator (George Marsaglia's XORShift), and " +
                "(b) running for a fixed number of iterations rather than a fixed period of time, to avoid checking the " +
                "system clock during the tests.</p>");
    }
    sb.append("</body></html>");
    listener.endWork("Search complete");
    return sb.toString();
  }

  /**
   * Raw totals from one trial: its counts playouts and durationMs is the time charged to them in
   * milliseconds. Min fields start high and max fields start at -1, so the first recorded value
   * replaces them.
   */
  static class Stats {
    double its;
    double sumGameLengths;
    double sumSqGamelengths;
    double minLength  = 1000000;
    double maxLength  = -1;
    double minBF = 1000000;
    double maxBF = -1;
    double sumBFs;
    double sumSqBFs;
    double bfCount;
    double durationMs = 0.0;

    /**
     * Records the number of legal actions at one decision point; e.g. a playout facing 3 and then
     * 2 choices adds 5 to sumBFs, 13 to sumSqBFs and 2 to bfCount.
     */
    public void addBF(int bf){
      sumBFs += bf;
      sumSqBFs += bf * bf;
      minBF = Math.min(bf, minBF);
      maxBF = Math.max(bf, maxBF);
      bfCount += 1.0;
    }
  }

  /**
   * Combines the Stats of one measurement run. sum, sumsq, min, max and the node sums hold one
   * rate per trial, with count trials in all. The length and branching sums pool every playout and
   * decision across all trials.
   */
  static class AccumulatedStats {
    int    count = 0;
    double sum = 0.0;
    double sumsq = 0.0;
    double min = Integer.MAX_VALUE;
    double max = Integer.MIN_VALUE;

    double nodeSum = 0.0;
    double nodeSumSq = 0.0;

    double lengthSum   = 0.0;
    double lengthSumSq = 0.0;
    double lengthCount = 0.0;

    double bfSum       = 0.0;
    double bfSumSq     = 0.0;
    double minBF       = 1000000;
    double maxBF       = 0;
    double bfCount = 0.0;

    double minLength = 1000000;
    double maxLength = -1;

   void add(Stats stats){
     // Playouts per second for this trial; e.g. 4,000 playouts in 800 ms give 5,000 per second.
     double itsPerSec = 1000.0 * stats.its / stats.durationMs;
     sum += itsPerSec;
     sumsq += (itsPerSec * itsPerSec);
     min = Math.min(min, itsPerSec);
     max = Math.max(max, itsPerSec);

     // Nodes per second counts applied moves through the trial's total game length; e.g. 4,000
     // playouts averaging 50 moves in 800 ms give 250,000.
     double nps = 1000.0 * stats.sumGameLengths / stats.durationMs;
     nodeSum   += nps;
     nodeSumSq += (nps * nps);

     lengthSum   += stats.sumGameLengths;
     lengthSumSq += stats.sumSqGamelengths;

     minBF   = Math.min(minBF, stats.minBF);
     maxBF   = Math.max(maxBF, stats.maxBF);
     bfSum      += stats.sumBFs;
     bfSumSq    += stats.sumSqBFs;
     bfCount += stats.bfCount;

     // lengthCount is the number of playouts, so the mean game length in singleReport is per
     // playout across all trials rather than an average of per-trial means.
     lengthCount += stats.its;
     minLength = Math.min(stats.minLength, minLength);
     maxLength = Math.max(stats.maxLength, maxLength);
     count++;
   }

  }

  /**
   * Appends one table row for the domain, plus a HIGH PERF row for fast games. Domains that may
   * have a random setup are played from new instances built by the wrapper for each playout; all
   * others are played from deep copies of the single initial state.
   */
  private static final void singleReport(StringBuilder sb, DomainWrapper dw) {
    NumberFormat fmt = new DecimalFormat("#,##0.00;(#,##0.00)");
    NumberFormat fmt2 = NumberFormat.getIntegerInstance();
    final String name = dw.domain().name();
    boolean isRandomStart = DomainUtils.mayHaveRandomSetup(dw);

    Stats last = null;
    // Only the final warmup Stats is kept, and its playout count decides below whether the
    // high-performance pass runs.
    for(int i = 0; i < WARMUP; i++){
      // Warmup
      last = isRandomStart ? mcPlayoutDuration(SAMPLE_TIME, dw) : mcPlayoutDuration(SAMPLE_TIME, dw.initialState());
    }

    AccumulatedStats acc = new AccumulatedStats();

    for(int i = 0; i < SAMPLE_SIZE; i++){
      // timed test
      Stats stats = isRandomStart ? mcPlayoutDuration(SAMPLE_TIME, dw) : mcPlayoutDuration(SAMPLE_TIME, dw.initialState());
      acc.add(stats);
    }

    {
      double mean = acc.sum / acc.count;
      // Population standard deviation from the running sums, sqrt(E[x^2] - mean^2); e.g. rates 4
      // and 6 give mean 5 and sqrt(26 - 25) = 1.
      double SD   = Math.sqrt((acc.sumsq / acc.count) - (mean * mean));

      double lengthMean = acc.lengthSum / acc.lengthCount;
      double lengthSD = Math.sqrt((acc.lengthSumSq / acc.lengthCount) - (lengthMean * lengthMean));

      // Guarded because no branching factor is recorded when every playout starts at a terminal
      // state, which leaves bfCount at zero.
      double bfMean = acc.bfCount > 0 ? (acc.bfSum / acc.bfCount) : 0;
      double bfSD = acc.bfCount > 0 ? Math.sqrt((acc.bfSumSq / acc.bfCount) - (bfMean * bfMean)) : 0;

      double nodeMean = acc.nodeSum / acc.count;
      double nodeSD = Math.sqrt((acc.nodeSumSq / acc.count) - (nodeMean * nodeMean));

      sb.append("<tr>");
        sb.append("<td>").append(name).append("</td>");
        sb.append("<td>").append(fmt.format(mean)).append("</td>");
        // The integer format rounds min and max rates to whole numbers, while means and SDs keep
        // two decimals and show negatives in parentheses.
        sb.append("<td>").append(fmt2.format(acc.min)).append("</td>");
        sb.append("<td>").append(fmt2.format(acc.max)).append("</td>");
        sb.append("<td>").append(fmt.format(SD)).append("</td>");
        sb.append("<td>").append(fmt.format(nodeMean)).append("</td>");
        sb.append("<td>").append(fmt.format(nodeSD)).append("</td>");

        sb.append("<td>").append(fmt.format(lengthMean)).append("</td>");
        sb.append("<td>").append(fmt.format(lengthSD)).append("</td>");
        sb.append("<td>").append(fmt2.format(acc.minLength)).append("</td>");
        sb.append("<td>").append(fmt2.format(acc.maxLength)).append("</td>");

        sb.append("<td>").append(fmt.format(bfMean)).append("</td>");
        sb.append("<td>").append(fmt.format(bfSD)).append("</td>");
        sb.append("<td>").append(fmt2.format(acc.minBF)).append("</td>");
        sb.append("<td>").append(fmt2.format(acc.maxBF)).append("</td>");
      sb.append("</tr>");
    }

    if(last.its > HIGH_PERFORMANCE_THRESHHOLD) {
      // The playout count is the warmup count rounded down to a multiple of the threshold; e.g.
      // 350,000 warmup playouts give multiplier 3 and 300,000 playouts per trial, so each trial
      // lasts roughly one sample time.
      int multiplier = (int) (last.its / HIGH_PERFORMANCE_THRESHHOLD);

      AccumulatedStats acc1 = new AccumulatedStats();

      for (int i = 0; i < SAMPLE_SIZE; i++) {
        System.out.println("High performance " + (i + 1) + "/" + SAMPLE_SIZE);
        // Timed test
        Stats stats = mcPlayoutCount(multiplier * HIGH_PERFORMANCE_THRESHHOLD, dw.initialState());
        acc1.add(stats);
      }

      // Version for very fast games
      {
        double mean = acc1.sum / acc1.count;
        double SD   = Math.sqrt((acc1.sumsq / acc1.count) - (mean * mean));

        double lengthMean = acc1.lengthSum / acc1.lengthCount;
        double lengthSD = Math.sqrt((acc1.lengthSumSq / acc1.lengthCount) - (lengthMean * lengthMean));

        double nodeMean = acc1.nodeSum / acc1.count;
        double nodeSD = Math.sqrt((acc1.nodeSumSq / acc1.count) - (nodeMean * nodeMean));

        sb.append("<tr>");
          sb.append("<td>").append(name + " - HIGH PERF").append("</td>");
          sb.append("<td>").append(fmt.format(mean)).append("</td>");
          sb.append("<td>").append(fmt2.format(acc1.min)).append("</td>");
          sb.append("<td>").append(fmt2.format(acc1.max)).append("</td>");
          sb.append("<td>").append(fmt.format(SD)).append("</td>");
          sb.append("<td>").append(fmt.format(nodeMean)).append("</td>");
          sb.append("<td>").append(fmt.format(nodeSD)).append("</td>");
          sb.append("<td>").append(fmt.format(lengthMean)).append("</td>");
          sb.append("<td>").append(fmt.format(lengthSD)).append("</td>");
          sb.append("<td>").append(fmt2.format(acc1.minLength)).append("</td>");
          sb.append("<td>").append(fmt2.format(acc1.maxLength)).append("</td>");

          // The fixed-count playouts record no branching factors, so these four cells hold
          // placeholders.
          sb.append("<td>").append("???").append("</td>");
          sb.append("<td>").append("???").append("</td>");
          sb.append("<td>").append("???").append("</td>");
          sb.append("<td>").append("???").append("</td>");

        sb.append("</tr>");
      }
    }
  }

  /**
   * Time-bounded trial over fresh domain instances. The loop stops on wall-clock time, but
   * durationMs sums only the nanoseconds spent inside each playout after newInstance returns, so
   * setup cost stays out of the rate.
   */
  private static final Stats mcPlayoutDuration(long duration, DomainWrapper dw) {
    Stats stats = new Stats();
    SplittableRandom rng = new SplittableRandom();
    long start = System.currentTimeMillis();
    while((System.currentTimeMillis() - start) < duration) {
      Domain domCopy = dw.newInstance();
      long dstart = System.nanoTime();
      int moves = 0;
      // moves++ compares before it increments, so at most MAX_MOVES_PER_GAME actions are applied.
      // SplittableRandom.nextInt needs numActions to be at least 1 at any non-terminal state.
      while(!domCopy.isTerminal() && moves++ < MAX_MOVES_PER_GAME){
        int numActions = domCopy.numActions();
        int choice = rng.nextInt(numActions);
        stats.addBF(numActions);
        domCopy.applyNthAction(choice);
      }
      // Length comes from the domain's history count, not from the local move counter.
      int gameLength = domCopy.historyCount();
      stats.sumGameLengths += gameLength;
      stats.sumSqGamelengths += (gameLength * gameLength);
      stats.its += 1.0;
      stats.minLength = Math.min(stats.minLength, gameLength);
      stats.maxLength = Math.max(stats.maxLength, gameLength);
      stats.durationMs += System.nanoTime() - dstart;
    }
    // Converts the summed nanoseconds to the milliseconds that AccumulatedStats.add expects.
    stats.durationMs /= 1000000.0;
    return stats;
  }

  /**
   * Time-bounded trial over deep copies of one starting state. Unlike the wrapper overload,
   * durationMs here is the whole elapsed wall time, copying included, and the last playout may
   * finish after end.
   */
  private static final Stats mcPlayoutDuration(long duration, Domain dom) {
    Stats stats = new Stats();
    SplittableRandom rng = new SplittableRandom();
    long start = System.currentTimeMillis();
    long end = start + duration;
    while(System.currentTimeMillis() < end) {
      Domain domCopy = dom.deepCopy();
      int moves = 0;
      while(!domCopy.isTerminal() && moves++ < MAX_MOVES_PER_GAME){
        int numActions = domCopy.numActions();
        int choice = rng.nextInt(numActions);
        stats.addBF(numActions);
        domCopy.applyNthAction(choice);
      }
      int gameLength = domCopy.historyCount();
      stats.sumGameLengths += gameLength;
      stats.sumSqGamelengths += (gameLength * gameLength);
      stats.its += 1.0;
      stats.minLength = Math.min(stats.minLength, gameLength);
      stats.maxLength = Math.max(stats.maxLength, gameLength);
    }
    stats.durationMs = System.currentTimeMillis() - start;
    return stats;
  }

  // Linear congruential generator with a 48-bit internal state
  private static long state =  ThreadLocalRandom.current().nextLong();
  private static final long lcg48() {
    // The mask keeps the state to its low 48 bits after each multiply-and-add; the static state is
    // shared by every caller and carries over between trials.
    state = (25214903917L*state+11) & 0xffffffffffffL;
    return state;
  }
  // Maps the top 32 bits of the generator output onto [0, n)
  private static final long random(int n) {
    // lcg48()>>16 lies in [0, 2^32), so multiplying by n and shifting right 32 lands in [0, n);
    // e.g. 2^31 with n = 10 gives 5.
    return (((lcg48()>>16)*n)>>32);
  }
  // Runs a fixed number of playouts so the clock is only read at start and end
  private static final Stats mcPlayoutCount(int maxIts, Domain dom) {
    Stats stats = new Stats();
    long start = System.currentTimeMillis();
    // Each playout starts from a deep copy, and branching factors are not recorded here.
    for(int its = 0; its < maxIts; its++) {
      Domain domCopy = dom.deepCopy();
      int moves = 0;

      while(!domCopy.isTerminal() && moves++ < MAX_MOVES_PER_GAME){
        int numActions = domCopy.numActions();
        int choice = (int) random(numActions);
        domCopy.applyNthAction(choice);
      }
      int gameLength = domCopy.historyCount();
      stats.sumGameLengths += gameLength;
      stats.sumSqGamelengths += (gameLength * gameLength);
      stats.minLength = Math.min(stats.minLength, gameLength);
      stats.maxLength = Math.max(stats.maxLength, gameLength);
    }
    // its is set once from the requested count, and durationMs covers all the playouts together
    // with their copies.
    stats.its = (double) maxIts;
    stats.durationMs = System.currentTimeMillis() - start;
    return stats;
  }
}
