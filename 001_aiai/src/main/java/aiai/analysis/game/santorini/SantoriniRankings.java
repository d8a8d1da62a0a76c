/*
 * Runs round-robin tournaments between Santorini god powers and builds an HTML report of the
 * results, plus a separate random-playout check for hash collisions. The public entry points read
 * settings from the parameter map, pick which power indices take part, and pass them to
 * allPlayAll. allPlayAll plays every ordered pairing through playOneGame, and all results go into
 * one RStats accumulator. RStats tracks ELO ratings, win, draw and loss tallies, search speed
 * samples and a head-to-head score matrix, and its report methods turn these into HTML sections.
 * The same Search instance plays both sides of every game.
 */
package aiai.analysis.game.santorini;

import aiai.analysis.Play;
import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.statistics.BayesianStats;
import aiai.core.statistics.ConfidenceIntervals;
import aiai.core.statistics.ELO;

import game.Santorini.SantoriniGame;
import game.Santorini.SantoriniPowers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import search.Search;
import search.WorkerListener;

/**
 * Experimentation with Santorini Power assignment.
 */
public class SantoriniRankings {

  /**
   * Passed to Play.play as the count of random opening moves; at zero, each game begins straight
   * from the initial position.
   */
  private static final int RANDOM_MOVES_AT_START = 0;

  /**
   * Holds one row of the ELO table; index points back into the RStats arrays after the rows are
   * sorted.
   */
  public static class SearchElo {
    final String name; final int ELO; final int index;
    public SearchElo(String sname, int sELO, int i) { name = sname; ELO = sELO; index = i; }
  }

  /**
   * Holds one row of the score table; ci is the half-width of the 95% interval around rating.
   */
  public static class SearchBayes {
    final String name; final double rating; final double ci; final int index;
    public SearchBayes(String sname, double w1, double d, int idx) { name = sname; rating = w1; ci = d; index = idx; }
  }

  /**
   * Accumulates tournament results for n powers; every array is indexed by the power's position in
   * the power-name list used by the caller.
   */
  private static final class RStats {
    /**
     * These are mutated in place by playOneGame after each game.
     */
    final int[] ELOs;
    int totalPlayed = 0;
    int startPlayerwins = 0, draws = 0, errors = 0;
    int[] errorBySearch;
    int gameLength = 0;
    int actionsPerTurn = 0;

    int[] aiWins;
    int[] aiDraws;
    int[] aiLosses;
    int[] aiWinsFirst;
    int[] aiDrawsFirst;
    int[] aiLossesFirst;
    double cumStateSpace = 0;
    int stateSpaceSampleCount = 0;

    /**
     * Per-power search speed samples, filled by logStats and reported as iterations per second.
     */
    final int[] sampleCount;
    final int[] iterationSum;
    final double[] secondsSum;

    /**
     * matrix[i][j] holds the points power i scored against power j: 1 per win and 0.5 per draw to
     * each side.
     */
    final double[][] matrix;

    public RStats(int n) {
      errorBySearch = new int[n];
      aiWins = new int[n]; aiDraws = new int[n]; aiLosses = new int[n];
      aiWinsFirst = new int[n]; aiDrawsFirst = new int[n]; aiLossesFirst = new int[n];
      ELOs = new int[n];
      for (int i=0;i<ELOs.length;i++) {
        // Every power starts at the same rating, so only game results move the ratings apart.
        ELOs[i] = 1450;
      }
      sampleCount = new int[n]; iterationSum = new int[n]; secondsSum = new double[n];
      matrix = new double[n][n];
    }

    /**
     * Records a game won by the player who moved first; only this path adds to startPlayerwins.
     */
    public void logWinFirst(int winner, int loser) {
      startPlayerwins++;
      aiWins[winner]++; aiLosses[loser]++; aiWinsFirst[winner]++;
      matrix[winner][loser] ++;
    }

    public void logDraw(int p1, int p2) {
      draws++;
      // A draw counts once for each side, but only p1 (the first player) gets aiDrawsFirst.
      aiDraws[p1]++; aiDraws[p2]++; aiDrawsFirst[p1]++;
      matrix[p1][p2] += 0.5; matrix[p2][p1] += 0.5;
    }

    /**
     * Records a game lost by the first player; playOneGame passes the first player as loser and
     * the second as winner.
     */
    public void logLossFirst(int loser, int winner) {
      aiWins[winner]++; aiLosses[loser]++; aiLossesFirst[loser]++;
      matrix[winner][loser] ++;
    }

    /**
     * Index 0 of the per-player stats arrays belongs to p1 (first to move) and index 1 to p2.
     */
    public void logStats(Play.PlayStats stats, int p1, int p2) {
      gameLength += stats.gameLength;
      actionsPerTurn += stats.actionCount;
      cumStateSpace += stats.gameTreeComplexityEstimate;
      stateSpaceSampleCount++;
      // A sample is only taken when the search reported iterations, so games without move-3 data
      // do not drag the average down.
      if (stats.move3its[0] > 0) {
        sampleCount[p1]++;
        iterationSum[p1] += stats.move3its[0];
        secondsSum[p1] += stats.move3secs[0];
      }
      if (stats.move3its[1] > 0) {
        sampleCount[p2]++;
        iterationSum[p2] += stats.move3its[1];
        secondsSum[p2] += stats.move3secs[1];
      }

      if (stats.domFatalError) errors++;
      if (stats.aiFatalError[0]) errorBySearch[p1]++;
      if (stats.aiFatalError[1]) errorBySearch[p2]++;

  }

    public final void reportELO(StringBuilder sb, String[] powers) {
      SearchElo[] searchStats = new SearchElo[ELOs.length];
      for (int i=0;i<ELOs.length;i++) {
        searchStats[i] = new SearchElo(powers[i], ELOs[i], i);
      }
      // Sorts rows by descending ELO.
      Arrays.sort(searchStats, (e1,e2)->e2.ELO-e1.ELO);
      sb.append("<H1>Powers rated by ELO follow</H1>");
      sb.append("<TABLE>");
      sb.append("<TR><TH>ELO</TH><TH>Power</TH><TH>Errors</TH><TH>its/s</TH><TH>W</TH><TH>D</TH><TH>L</TH></TR>");
      for (SearchElo s : searchStats) {
        sb.append("<TR>");
        sb.append("<TD>").append(s.ELO).append("</TD>");
        sb.append("<TD>").append(s.name).append("</TD>");
        sb.append("<TD>").append(errorBySearch[s.index]).append("</TD>");
        // Guards the division when no timing samples exist and shows a dash instead.
        if (secondsSum[s.index] > 0) {
          sb.append("<TD>").append(Definitions.nodp.format(iterationSum[s.index] / secondsSum[s.index])).append("</TD>");
        } else {
          sb.append("<TD>").append("------").append("</TD>");
        }
        sb.append("<TD>").append(aiWins[s.index]).append("</TD>");
        sb.append("<TD>").append(aiDraws[s.index]).append("</TD>");
        sb.append("<TD>").append(aiLosses[s.index]).append("</TD>");
        sb.append("</TR>");
      }
      sb.append("</TABLE><HR/>");
    }

    public final void reportBayes(StringBuilder sb, String[] powers) {
      SearchBayes[] searchStats = new SearchBayes[ELOs.length];
      for (int i=0;i<ELOs.length;i++) {
        int n = aiWins[i] + aiDraws[i] + aiLosses[i];
        // Draws count as half a win; for example, 3 wins, 2 draws and 5 losses gives (3 + 1) / 10
        // = 0.4.
        double score = (aiWins[i] + aiDraws[i]/2.0) / n;
        BayesianStats hs = new BayesianStats(score, n);
        searchStats[i] = new SearchBayes(powers[i], hs.w1, hs.range(ConfidenceIntervals.Z95), i);
      }
      // Sorts by descending rating; signum turns the double difference into -1, 0 or 1 for the
      // comparator.
      Arrays.sort(searchStats, (e1,e2)->(int)Math.signum(e2.rating - e1.rating));
      sb.append("<H1>Searches rated by Score follow</H1>");
      sb.append("<TABLE>");
      sb.append("<TR><TH>Win%</TH><TH>SearchName</TH><TH>Errors</TH><TH>its/s</TH><TH>W</TH><TH>D</TH><TH>L</TH></TR>");
      for (SearchBayes s : searchStats) {
        sb.append("<TR>");
        // Shows rating and interval as percentages, such as 40.00±15.18.
        sb.append("<TD>").append(Definitions.twodp.format(100 * s.rating)).append("\u00B1").append(Definitions.twodp.format(100 * s.ci)).append("</TD>");
        sb.append("<TD>").append(s.name).append("</TD>");
        sb.append("<TD>").append(errorBySearch[s.index]).append("</TD>");
        if (secondsSum[s.index] > 0) {
          sb.append("<TD>").append(Definitions.nodp.format(iterationSum[s.index] / secondsSum[s.index])).append("</TD>");
        } else {
          sb.append("<TD>").append("------").append("</TD>");
        }
        sb.append("<TD>").append(aiWins[s.index]).append("</TD>");
        sb.append("<TD>").append(aiDraws[s.index]).append("</TD>");
        sb.append("<TD>").append(aiLosses[s.index]).append("</TD>");
        sb.append("</TR>");
      }
      sb.append("</TABLE><HR/>");
    }


    public final void reportSummary(StringBuilder sb) {
      sb.append("<H1>Test summary</H1>");
      sb.append("<P>")
          .append(totalPlayed).append(" games played.")
          .append("</P>");
      sb.append("<P>")
          .append(errors).append(" matches abandoned due to errors.")
          .append("</P>");
      sb.append("<HR/>");
    }

    public final void reportGameSummary(StringBuilder sb) {
      sb.append("<H1>Game summary</H1>");
      if (totalPlayed > 0) {
        sb.append("<P>")
            .append(startPlayerwins).append(" (").append(Definitions.twodp.format(100*startPlayerwins/totalPlayed)).append("%) wins by the first player.")
            .append("</P>");
        sb.append("<P>")
            .append(draws).append(" (").append(Definitions.twodp.format(100*draws/totalPlayed)).append("%) draws.")
            .append("</P>");
        sb.append("<P>")
            .append("Mean game length ").append(Definitions.twodp.format((double)gameLength/(double)totalPlayed)).append(" moves.")
            .append("</P>");
        // Averages actions over moves, since gameLength holds total moves and actionsPerTurn holds
        // total actions across all games.
        sb.append("<P>")
            .append("Mean actions/turn ").append(Definitions.twodp.format((double)actionsPerTurn/(double)gameLength)).append(" actions.")
            .append("</P>");
      }
      if (stateSpaceSampleCount > 0) {
        sb.append("<P>")
            .append("State space estimate 10^").append(Definitions.twodp.format(cumStateSpace / stateSpaceSampleCount)).append(".")
            .append("</P>");
      }
      sb.append("<HR/>");
    }

    public final void reportMatrix(StringBuilder sb, String[] powers) {
      sb.append("<H1>Matrix</H1>");
      sb.append("<TABLE>");
      sb.append("<TR><TH></TH>");
      for (int i=0;i<ELOs.length;i++) {
        sb.append("<TH>")
        .append(powers[i])
        .append("</TH>");
      }
      sb.append("</TR>");
      for (int i=0;i<ELOs.length;i++) {
        sb.append("<TR><TH>")
            .append(powers[i])
            .append("</TH>");
        for (int j=0;j<ELOs.length;j++) {
          // The diagonal is blank because a power never plays itself.
          if (i==j) {
            sb.append("<TD>&nbsp;</TD>");
          } else {
            sb.append("<TD>")
                .append(matrix[i][j])
                .append("</TD>");
          }
        }
        sb.append("</TR>");
      }
      sb.append("</TABLE><HR/>");
    }
  }

  /**
   * Plays one game with p1 moving first, records it in rs, updates both ELO ratings and reports
   * running percentages.
   */
  private static void playOneGame(WorkerListener listener, RStats rs, Search search, int p1, int p2, String[] all) throws Exception {
    final Domain dom = SantoriniHelper.powerGame(all[p1], all[p2]);
    final Play.PlayStats stats = Play.play(RANDOM_MOVES_AT_START, dom, search, search);
    rs.logStats(stats, p1, p2);
    // winner is 1 for a first-player win, 2 for a second-player win and 0 for a draw; the same
    // value indexes the lookup table below.
    int winner = stats.winner(dom);
    if (winner == 1) {
      rs.logWinFirst(p1, p2);
    } else if (winner == 0) {
      rs.logDraw(p1, p2);
    } else if (winner == 2) {
      rs.logLossFirst(p1, p2);
    }
    // score for p1, indexed by winner (0 = draw)
    double[] lookup = { 0.5, 1.0, 0.0 };
    // The change is applied with opposite signs, so before clamping the total rating is conserved.
    int delta = ELO.delta(rs.ELOs[p1], rs.ELOs[p2], lookup[winner]);
    rs.ELOs[p1] += delta;
    // Ratings are floored at 1015 on both sides; once the floor takes effect, gains and losses no
    // longer balance.
    if (rs.ELOs[p1] < 1015) rs.ELOs[p1] = 1015;
    rs.ELOs[p2] -= delta;
    if (rs.ELOs[p2] < 1015) rs.ELOs[p2] = 1015;
    // totalPlayed is incremented before the percentages below, so their divisor is never zero.
    rs.totalPlayed++;

    StringBuilder sb = new StringBuilder();
    sb.append(all[p1]).append(" v ").append(all[p2]);
    sb.append(": ");
    if (rs.errors > 0) sb.append("err=").append(rs.errors).append(", ");
    sb.append(new StringBuilder()
        .append("p1 wins:").append(100*rs.startPlayerwins/rs.totalPlayed).append("%, ")
        .append("draws:").append(100*rs.draws/rs.totalPlayed).append("%")
        .toString()
        );
    System.out.println(sb.toString());
    listener.reportProgress(sb.toString());
  }

  /**
   * Plays each p1 in list1 against each p2 in list2 twice per round, once with each side moving
   * first, then builds the full report.
   */
  private static String allPlayAll(WorkerListener listener, Search search, int numRounds, int[] list1, int[] list2, final String[] all) throws Exception {
    // The work total counts two games per list pair, including same-power pairs that are skipped;
    // this matches count, so progress still reaches the total.
    listener.startWork(2 * list1.length * list2.length * numRounds);
    RStats rs = new RStats(all.length);
    int count = 0;
    for (int z=0;z<numRounds;z++) {
      for (int p2 : list2) {
        for (int p1 : list1) {
          // count is advanced before the skip, so skipped self-pairings still move progress
          // forward.
          count += 2;
          // With equal lists, each unordered pair comes up twice per round; for example, three
          // powers give 6 non-skipped pairs and 12 games, so each seating is played twice.
          if (p1 == p2) continue;
          playOneGame(listener, rs, search, p1, p2, all);
          listener.reportProgress(count-1);
          playOneGame(listener, rs, search, p2, p1, all);
          listener.reportProgress(count);
        }
      }
    }
    StringBuilder sb = new StringBuilder();
    sb.append("<HTML><BODY>");
    rs.reportELO(sb, all);
    rs.reportBayes(sb, all);
    rs.reportSummary(sb);
    rs.reportGameSummary(sb);
    rs.reportMatrix(sb, all);
    sb.append("</BODY></HTML>");
    listener.endWork("Search complete");
    return sb.toString();
  }

  /**
   * For each power, plays self-mirror random games of at most 100 moves. At each position it
   * checks every action's relative hash for duplicates and looks up the resulting positions by
   * their position hash.
   */
  private static String generateHashesLikeMad(WorkerListener listener, int numRounds) {
    // The empty filter selects the whole two-player power list.
    final String[] all = SantoriniHelper.powerList(2, true, "");
    StringBuilder sb = new StringBuilder();
    sb.append("<HTML><BODY>");
    sb.append("<H1>Santorini Hash Collision Detection</H1>");
    int count = 0;
    listener.startWork(all.length * numRounds);
    for (String p : all) {
      sb.append("<H2>").append(p).append("</H2>");
      for (int z=0;z<numRounds;z++) {
        try {
          // Positions seen across the whole playout are kept, keyed by hash, so later positions
          // can be checked against earlier ones.
          Map<Long, SantoriniGame> hashedGames = new HashMap<>();
          Game dom = SantoriniHelper.powerGame(p, p);
          hashedGames.put(dom.hash(), (SantoriniGame)dom.deepCopy());
          int moveCt = 0;
          // The post-increment caps each playout at 100 moves, even if the game is not over.
          while (!dom.isTerminal() && moveCt++ < 100) {
            int numActions = dom.numActions();
            // A non-terminal position with no actions is reported, and the playout for this round
            // stops.
            if (numActions == 0) {
              sb.append("<p colour=\"red\">").append("No moves available, but game not in terminal state.<br/>").append(((SantoriniGame) dom).stateDebug())
                .append("</p>");
              break;
            }
            Map<Long, String> moves = new HashMap<>();
            for (int m = 0; m < numActions; m++) {
              long ahash = dom.relativeActionHash(m);
              Long key = ahash;
              // Two actions with the same relative hash are reported; matching descriptions mean a
              // duplicate action, and different ones mean a hash collision.
              if (moves.containsKey(key)) {
                String thisMove = dom.actionDescription(m);
                String thatMove = moves.get(key);
                sb.append("<p>").append(thisMove.equals(thatMove) ? "Duplicate moves in list" : "Move hash collision: ").append(thisMove).append(" === ").append(thatMove).append("<br/>")
                    .append(((SantoriniGame) dom).stateDebug())
                    .append("</p>");
              } else {
                moves.put(key, dom.actionDescription(m));
              }

              // Each action is tried on a copy, so dom stays at the current position while every
              // child is hashed.
              SantoriniGame agame = (SantoriniGame) dom.deepCopy();
              agame.applyNthAction(m);
              // The lookup uses agame.hash(). Positions are compared by that key, and
              // isSamePosition decides whether a clash is a true repeat or a collision.
              Long gkey = agame.hash();
              if (hashedGames.containsKey(gkey)) {
                SantoriniGame thatGame = hashedGames.get(gkey);
                if (agame.isSamePosition(thatGame)) {
                  sb.append("<p>").append("Repeat position found:<br/>").append(agame.stateDebug()).append("<br/>").append(thatGame.stateDebug())
                      .append("</p>");
                } else {
                  sb.append("<p>").append("Hash collision found:<br/>").append(agame.stateDebug()).append("<br/>").append(thatGame.stateDebug())
                      .append("</p>");
                }
              } else {
                // Only the first position seen under each hash is stored; later positions with
                // that hash are compared against it.
                hashedGames.put(gkey, agame);
              }
            }
            // Advances the playout by one uniformly random action.
            int moveIndex = ThreadLocalRandom.current().nextInt(numActions);
            dom.applyNthAction(moveIndex);
          }
        } catch (Throwable e) {
          // Any failure ends only the current round; its stack trace is printed and progress still
          // advances.
          e.printStackTrace();
        }
        count++;
        listener.reportProgress(count);
      }
    }
    sb.append("</BODY></HTML>");
    listener.endWork("Search complete");
    return sb.toString();
  }

  /** Random playouts for every power, reporting hash collisions */
  public static String allPowersHashCollisionDetection(WorkerListener listener, Map<String, Object> mgl) {
    // The map value must be an Integer; it is unboxed here.
    int numRounds = (Integer)mgl.get("NumberOfRounds");
    return generateHashesLikeMad(listener, numRounds);
  }

  /** All powers play all */
  public static String allPlayAllAis(WorkerListener listener, Search search, Map<String, Object> mgl) throws Exception {
    String[] all = SantoriniHelper.powerList(2, true, (String)mgl.get("powerFilter"));
    search.init(mgl);
    final int numRounds = (Integer)mgl.get("NumberOfRounds");
    final int[] powers = new int[all.length];
    // Every power index goes into both lists, giving a full round robin.
    for (int i=0;i<all.length;i++) powers[i] = i;
    return allPlayAll(listener, search, numRounds, powers, powers, all);
  }

  /** One power against all others */
  public static String allVsOneAis(WorkerListener listener, Search search, Map<String, Object> mgl) throws Exception {
    String god = SantoriniPowers.toPower((String)mgl.get("power")).displayName;
    // The filter passed on combines the chosen power's display name with the user's filter, so the
    // chosen power appears in the list alongside the matching opponents.
    final String[] all = SantoriniHelper.powerList(2, true, god + "|(" + (String)mgl.get("powerFilter") + ")");
    search.init(mgl);
    final int numRounds = (Integer)mgl.get("NumberOfRounds");
    int p = 0;
    final int[] powers = new int[all.length];
    for (int i=0;i<all.length;i++) {
      powers[i] = i;
      // If no name matches, p stays 0 and the first listed power plays against everyone.
      if (god.equals(all[i])) p = i;
    }
    // The single-element list makes the chosen power face every listed power, with both seatings
    // per pairing.
    return allPlayAll(listener, search, numRounds, new int[] { p }, powers, all);
  }

  /**
   * Runs a round robin among only the powers whose names map to true in mgl; each power name must
   * have a Boolean entry.
   */
  public static String subset(WorkerListener listener, Search search, Map<String, Object> mgl) throws Exception {
    String[] all = SantoriniHelper.powerList(2, true, "");
    search.init(mgl);
    final int numRounds = (Integer)mgl.get("NumberOfRounds");
    int count = 0;
    boolean[] powers = new boolean[all.length];
    for (int i=0;i<all.length;i++) {
      powers[i] = (boolean)(Boolean)mgl.get(all[i]);
      if (powers[i]) count++;
    }
    int idx = 0;
    int[] active = new int[count];
    // Builds the compacted index list of selected powers; count sized it in the first pass.
    for (int i=0;i<all.length;i++) if (powers[i]) active[idx++]=i;
    return allPlayAll(listener, search, numRounds, active, active, all);
  }

}
