/*
 * Measures how many distinct strength levels a two-player game supports. It starts from a random
 * player and repeatedly pits the current weak searcher against a UCT searcher given more
 * iterations, recording each pass as a level map in the shared config. doCalculations drives the
 * loop and calls compareAIs for each pass of alternating-seat games. compareAIs fills the
 * per-player tallies that theoreticalValueReached reads afterwards, and checkBounds decides
 * whether strong has beaten weak at the target rate. Once doCalculations stores the levels list,
 * paragraph, htmlTableOfContents and results render it, treating fewer than two entries as nothing
 * found.
 */
package aiai.analysis.statistics.report;

import aiai.analysis.Play;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.statistics.BayesianStats;
import aiai.core.statistics.ConfidenceIntervals;
import aiai.core.utility.json.JSONParserException;
import aiai.core.utility.json.JSONUtilities;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.Search;
import search.UCT;
import search.WorkerListener;
import search.test.Random;

public class UCTDoublingComparison extends BaseGameStat {
    private static final String EMPTY = "<td>&nbsp;</td>";

    private static final String SHOW_FAILED = "showFailed";
    private static final String EARLY_EXIT  = "earlyExit";

    private static final String COUNT            = "count";
    private static final String DRAWS            = "draws";
    private static final String WINS             = "strongWins";
    private static final String DESCRIPTION      = "description";
    private static final String LEVELS        = "levels";

    /**
     * Measured in seconds: doCalculations multiplies the duration by 1000, so this default is one
     * hour.
     */
    private static final int    RECOMMENDED_TEST_DURATION = 60 * 60;
    private static final String TEST_DURATION             = "SkillChainTestDuration";
    private static final String MAX_GAMES_PER_LEVEL      = "maxGamesPerlevel";
    private static final String LAST_DURATION             = "lastDuration";
    private static final String FIRST_PLACE_WINS     = "firstPlaceWins";
    private static final String GAME_LENGTH           = "gameLength";
    private static final String SUCCESS               = "success";
    private static final String CONFIDENCE            = "confidenceInterval";
    /**
     * Key for the score fraction strong must reach; checkBounds compares the lower confidence
     * bound against it, and the key text states its intended range.
     */
    private static final String WIN_RATE              = "winRate(.5<x<=1)";
    private static final String SCALE_FACTOR          = "scaleFactor";
    private static final String REASON                = "exitReason";

    private static final String REPORT_NAME           = "UCT Skill Chains";

    private static final DecimalFormat FOUR_DP       = new DecimalFormat("#0.0000");
    private static final DecimalFormat TWO_DP       = new DecimalFormat("#0.00");

    public UCTDoublingComparison(DomainWrapper dw, GameReport parent) throws IOException, JSONParserException {
        super(dw, parent);
    }

    @Override
    protected void doCalculations(WorkerListener listener) {
        // Seat alternation and the player 1 and 2 tallies assume exactly two agents, so any other
        // domain produces no levels and leaves config untouched.
        if (dw.domain().numAgents() != 2)
            return;

        System.out.println(config);

        // Read with a cast rather than a default lookup, so config must already hold this key, as
        // params() supplies.
        double             searchTime            = ((Number) config.get(TEST_DURATION)).doubleValue();
        long               startTime             = System.currentTimeMillis();
        // Converts the duration from seconds to milliseconds to get an absolute wall-clock
        // deadline.
        long               endTime               = (long) (startTime + 1000 * searchTime);
        double             weakSearchits         = 2;
        // The fallback of e applies only when the key is absent; params() supplies 1.1.
        double             factor                = JSONUtilities.findDouble(config, SCALE_FACTOR, Math.E);
        boolean            earlyExit             = JSONUtilities.findBoolean(config, EARLY_EXIT, true);
        List<Map<String, Object>> levels         = new ArrayList<>();

        // Baseline entry with zero games and success true; paragraph renders a zero-game row for
        // it, and it is why the list needs at least two entries before anything is reported.
        addLevel( levels, "Random", 0, 0, 0, 0, 0, true);

        listener.startWork((int)(endTime - startTime) / 1000);
        listener.reportProgress(REPORT_NAME);

        // The weak side starts as a random player, the strong side as UCT
        Search    weak   = new Random();
        Search    strong = initSearch( weakSearchits );
        long      lastPass                = 0;
        boolean   theoreticalValueReached = false;
        int       consecutiveDeadLevels   = 0;

        while(true) {
            long startPass   = System.currentTimeMillis();
            // Plays one pass of games and appends exactly one level entry, successful or not, to
            // levels.
            boolean  success = compareAIs(listener, startTime, endTime, levels, weak, strong);

            long finishTime = System.currentTimeMillis();
            // The duration of this pass serves as the estimate for the next pass in the deadline
            // check below.
            lastPass = finishTime - startPass;

            if (success) {
                System.out.println("New level at: " + Math.round(weakSearchits) + " in " + lastPass + "ms");
                consecutiveDeadLevels = 0;
            }

            // && binds tighter than ||, so this exits either when another pass of the same length
            // would overrun the deadline, or when convergence, more than 20 dead passes and
            // earlyExit all hold. Short-circuiting means consecutiveDeadLevels only increments
            // when theoreticalValueReached() returns true, and that call also writes REASON as a
            // side effect.
            if (System.currentTimeMillis() + lastPass >= endTime ||
                    theoreticalValueReached() &&
                    ++consecutiveDeadLevels > 20 &&
                    earlyExit) {
                // A closing strong-versus-strong pass with no deadline, so it ends only on the
                // bound test, on maxGamesPerLevel or on an exception; it adds a final level entry
                // and refreshes the tallies.
                compareAIs(listener, startTime, Long.MAX_VALUE, levels, strong, strong);

                // Re-evaluated on the tallies from the closing pass, which replaced those of the
                // last search pass.
                theoreticalValueReached = theoreticalValueReached();
                config.put(LEVELS, levels);

                config.put(LAST_DURATION, config.get(TEST_DURATION));

                // theoreticalValueReached writes its own reason when it returns true, so REASON is
                // set on every exit path.
                if (!theoreticalValueReached)
                    config.put(REASON, "Search for levels ended: time limit reached.");

                listener.endWork(REPORT_NAME + " complete.");
                return;
            } else {
                // Below the initial action count the budget grows by one; after that it grows
                // geometrically. With 9 actions and factor 1.1, the budget runs 2, 3, ... 9, then
                // 9.9 (rounded to 10 in initSearch), then 10.89 (11), and so on.
                if (weakSearchits < dw.initialState().numActions())
                    weakSearchits += 1;
                else
                    weakSearchits *= factor;
            }

            // Only a successful pass promotes strong to be the new weak baseline; after a failed
            // pass weak stays and only strong's budget grows.
            if (success)
                weak = strong;
            strong = initSearch( weakSearchits );

            listener.reportProgress( (int)(System.currentTimeMillis() - startTime) / 1000 );
        }
    }


    /**
     * Decides from the most recent pass whether the weak side already scores near a theoretical
     * outcome, meaning no stronger level can be told apart. With 1000 games and a rate of 0.6,
     * strongThreshhold is 600 and weakPointsMax is 400.
     */
    private boolean theoreticalValueReached() {
        int    maxGamesPerLevel = ((Number) config.get(MAX_GAMES_PER_LEVEL)).intValue();
        double winRate         = ((Number) config.get(WIN_RATE)).doubleValue();
        int    strongThreshhold      = (int) (maxGamesPerLevel * winRate);
        int    weakPointsMax         = maxGamesPerLevel - strongThreshhold;

        // Subtracting strong's wins from player 1's total wins leaves the wins weak earned while
        // seated as player 1.
        int    weakWinsP1            = winsByPlayer[1] - strongWinsByPlayer[1];
        int    weakDrawsP1           = drawsByPlayer[1] - strongDrawsByPlayer[1];
        int    weakDrawsP2           = drawsByPlayer[2] - strongDrawsByPlayer[2];
        int    weakWinsP2            = winsByPlayer[2] - strongWinsByPlayer[2];

        // Converged if weak as player 1 won more than weakPointsMax games, or if player 1 won
        // every game of the pass regardless of who sat there.
        if (weakWinsP1 > weakPointsMax || winsByPlayer[1] == count) {
            System.out.println("Converged to p1 win; no more levels expected: " + weakWinsP1 + "<=" + weakPointsMax);
            config.put(REASON, "Search for levels ended. Close to theoretical value: player 1 wins.");
            return true;
        }

        if (weakWinsP2 > weakPointsMax || winsByPlayer[2] == count) {
            System.out.println("Converged to p2 win; no more levels expected: " + weakWinsP2 + "<=" + weakPointsMax);
            config.put(REASON, "Search for levels ended. Close to theoretical value: player 2 wins.");
            return true;
        }

        // Averages weak's draws over both seats with integer division; for example, 401 and 402
        // give 401, which exceeds 400. drawsByPlayer[1] equal to count means every game was drawn.
        if ((weakDrawsP1 + weakDrawsP2) / 2 > weakPointsMax || drawsByPlayer[1] == count) {
            System.out.println("Converged to draw; no more levels expected: " + (weakDrawsP1 + weakDrawsP2) / 2 + "<=" + weakPointsMax);
            config.put(REASON, "Search for levels ended. Close to theoretical value: draw.");
            return true;
        }


        System.out.print("Convergence - weak. p1: " + weakWinsP1 + "<=" + weakPointsMax);
        System.out.print(", p2: "       + weakWinsP2 + "<=" + weakPointsMax);
        System.out.println(", draw: " + (weakDrawsP1 + weakDrawsP2) / 2 + "<=" + weakPointsMax);

        System.out.print("Convergence - all. p1: " + winsByPlayer[1]);
        System.out.print(", p2: " + winsByPlayer[2]);
        System.out.println(", draw: " + drawsByPlayer[1]);

        return false;
    }

    /**
     * Tallies are indexed by player number 1 or 2, leaving index 0 unused. compareAIs replaces
     * them at the start of each pass, and theoreticalValueReached reads them afterwards.
     */
    private int[]  winsByPlayer       = new int[3];
    private int[]  lossesByPlayer     = new int[3];
    private int[]  drawsByPlayer      = new int[3];
    private int[]  strongWinsByPlayer = new int[3];
    private int[]  strongLossesByPlayer = new int[3];
    private int[]  strongDrawsByPlayer = new int[3];
    /**
     * Number of games finished in the current pass. It is shared with theoreticalValueReached so
     * that method can detect one result in every game.
     */
    private int    count              = 0;

    /**
     * Plays games between weak and strong until strong clears the confidence bound (returns true),
     * the game cap is hit, the deadline passes or a game throws (all return false). Each path
     * appends one level entry.
     */
    private boolean compareAIs(WorkerListener listener, long startTime, long endTime, List<Map<String, Object>> levels, Search weak, Search strong) {
        double             winRate        = ((Number) config.get(WIN_RATE)).doubleValue();
        ConfidenceIntervals confidence     = ConfidenceIntervals.fromPct(JSONUtilities.findDouble(config, CONFIDENCE, 90));
        int                maxGamesPerLevel = ((Number) config.get(MAX_GAMES_PER_LEVEL)).intValue();
        int                strongWins         = 0;
        int                draws            = 0;
        int                firstPlayerWins  = 0;
        int                cumLength        = 0;

        count = 0;

        winsByPlayer        = new int[3];
        lossesByPlayer      = new int[3];
        drawsByPlayer       = new int[3];
        strongWinsByPlayer  = new int[3];
        strongLossesByPlayer= new int[3];
        strongDrawsByPlayer = new int[3];

        while(true) {
            Domain current = dw.newInstance();

            try {
                // Even game numbers seat weak as player 1 and odd numbers seat strong as player 1,
                // so each seat is used about equally. mcScore is read as 1 for a win, 0 for a draw
                // and -1 for a loss.
                if ((count & 1) == 0) {
                    Play.PlayStats stats = Play.playNoLogging(null, 0, null, new Domain[]{current}, new Search[]{ weak, strong }, false);
                    if (current.mcScore(2) == 1)
                        strongWins++;
                    cumLength += stats.gameLength;

                    if (current.mcScore(2) == 1)
                        strongWinsByPlayer[2]++;
                    if (current.mcScore(2) == 0)
                        strongDrawsByPlayer[2]++;
                    if (current.mcScore(2) == -1)
                        strongLossesByPlayer[2]++;
                } else {
                    Play.PlayStats stats = Play.playNoLogging(null, 0, null, new Domain[]{current}, new Search[]{ strong, weak }, false);
                    if (current.mcScore(1) == 1)
                        strongWins++;
                    cumLength += stats.gameLength;

                    if (current.mcScore(1) == 1)
                        strongWinsByPlayer[1]++;
                    if (current.mcScore(1) == 0)
                        strongDrawsByPlayer[1]++;
                    if (current.mcScore(1) == -1)
                        strongLossesByPlayer[1]++;
                }

                // Per-seat totals for both players regardless of which searcher sat there;
                // theoreticalValueReached subtracts strong's share to get weak's.
                for( int who = 1; who <= 2; who++ ) {
                    if (current.mcScore(who) == 1)
                        winsByPlayer[who]++;

                    if (current.mcScore(who) == 0)
                        drawsByPlayer[who]++;

                    if (current.mcScore(who) == -1)
                        lossesByPlayer[who]++;
                }

                if (current.mcScore(1) == 1)
                    firstPlayerWins++;
                // A draw scores 0 for both players, so checking player 1 alone counts each drawn
                // game once.
                if (current.mcScore(1) == 0)
                    draws++;
            } catch (Exception e) {
                // count was not incremented for the failed game and may be 0, so the divisor is
                // kept at least 1.
                double length = (double) cumLength / Math.max(1, count);
                addLevel(levels, strong.toString(), strongWins, draws, count, firstPlayerWins, length, false);
                return false;
            }

            count++;

            // The bound test comes before the cap and deadline tests, so a pass whose final game
            // clears the bound counts as a success.
            if (checkBounds(strongWins, draws, count, confidence, winRate)) {
                double length = (double)cumLength / count;
                addLevel(levels, strong.toString(), strongWins, draws, count, firstPlayerWins, length, true);
                return true;
            }

            if (count >= maxGamesPerLevel) {
                double length = (double)cumLength / count;
                addLevel(levels, strong.toString(), strongWins, draws, count, firstPlayerWins, length, false);
                return false;
            }

            if (System.currentTimeMillis() > endTime) {
                double length = (double)cumLength / count;
                addLevel(levels, strong.toString(), strongWins, draws, count, firstPlayerWins, length, false);
                return false;
            }

            listener.reportProgress( (int)(System.currentTimeMillis() - startTime) / 1000 );
        }
    }

    /**
     * Builds one level map; counts are boxed as Long, and paragraph reads them back through
     * Number.
     */
    private static void addLevel(List<Map<String, Object>> levels, String description, int strongWins, int draws, int count, int firstPlayerWins, double length, boolean success) {
        System.out.println("Added level " + levels.size());
        Map<String, Object> stats  = new HashMap<String, Object>();

        stats.put(DESCRIPTION,      description);
        stats.put(WINS,            (long) strongWins);
        stats.put(DRAWS,           (long) draws);
        stats.put(COUNT,           (long) count);
        stats.put(FIRST_PLACE_WINS,(long) firstPlayerWins);
        stats.put(GAME_LENGTH, length);
        stats.put(SUCCESS,     success);
        levels.add(stats);
    }

    private static boolean checkBounds(int wins, int draws, int count, ConfidenceIntervals confidence, double winRate) {
        // Scores a draw as half a win; for example, 30 wins and 10 draws in 50 games give (30 + 5)
        // / 50 = 0.7. Success requires the lower bound at the chosen confidence, not the point
        // estimate, to reach winRate.
        BayesianStats bs      = new BayesianStats( ((double) wins + (double)draws * 0.5) / (double) count, count);

        if (bs.lowerBound(confidence) >= winRate)
            return true;

        return false;
    }

    private static Search initSearch(double weakIts) {
        Search           search1 = new UCT();
        Map<String, Object> params  = search1.defaults();

        params.put("maxSearchSecs",    -1d);
        // Rounds the fractional budget to a whole iteration count and keeps it at least 1.
        params.put("maxIterations",     Math.max(1, Math.round(weakIts)));
        params.put("quietMode",         Boolean.TRUE);

        search1.init(params);
        return search1;
    }

    @Override
    public void paragraph(StringBuilder report) {

        List<Map<String, Object>> levels = (List<Map<String, Object>>) config.get(LEVELS);

        // Fewer than two entries means only the baseline exists, so no section is written.
        if (levels == null || levels.size() < 2)
            return;

        // Unboxed directly, so SHOW_FAILED must be present in config, as params() supplies.
        boolean showFailed = (boolean) config.get(SHOW_FAILED);

        report.append("<div class=\"section\">\n");
        report.append("<h2 id=\"").append(this.getClass().getSimpleName()).append("\">").append(REPORT_NAME).append("</h2>");

        report.append("\n\n<table class=\"compact_report\">");

        report.append("<tr><th>Match</th><th>AI</th><th><em>Strong</em> Wins</th><th>Draws</th><th><em>Strong</em> Losses</th><th>#Games</th><th><em>Strong</em> Score</th><th>p1 Win%</th><th>Draw%</th><th>p2 Win%</th><th>Game Length</th></tr>\n");

        double             winRate    = ((Number) config.get(WIN_RATE)).doubleValue();
        ConfidenceIntervals confidence = ConfidenceIntervals.fromPct(JSONUtilities.findDouble(config, CONFIDENCE, 90));

        for( int lid = 0; lid < levels.size(); lid++ ) {
            Map<String, Object> stats        = levels.get(lid);
            String              description  = stats.get(DESCRIPTION).toString();

            int                 gamesPlayed  = ((Number) stats.get(COUNT)).intValue();
            int                 wins         = ((Number) stats.get(WINS)).intValue();
            int                 draws        = ((Number) stats.get(DRAWS)).intValue();
            // Losses and player 2 wins are derived by subtraction because only wins, draws, games
            // and player 1 wins are stored.
            int                 losses       = gamesPlayed - draws - wins;
            int                 firstPlayerWins = ((Number) stats.get(FIRST_PLACE_WINS)).intValue();
            int                 secondPlayerWins = gamesPlayed - firstPlayerWins - draws;

            double              winScore     = ((double)wins + (double)draws * 0.5) / gamesPlayed;
            double              drawPct      = 100.0d * draws         / gamesPlayed;
            double              gameLength   = ((Number) stats.get(GAME_LENGTH)).doubleValue();

            boolean             success      = (boolean) stats.get(SUCCESS);

            // Built before the zero-game check; with zero games the score is 0.0/0, which is NaN
            // in Java, but that row never reads bs.
            BayesianStats       bs           = new BayesianStats( ((double) wins + (double)draws * 0.5) / (double) gamesPlayed, gamesPlayed);

            // Zero-game entries, such as the Random baseline, show 0 in the match column instead
            // of their index, followed by blank cells.
            if (gamesPlayed == 0) {
                report.append("<tr>");
                report.append("<td>0</td>");
                report.append("<td>").append(description).append("</td>");

                report.append("<td>&nbsp;</td>");
                report.append("<td>&nbsp;</td>");
                report.append("<td>&nbsp;</td>");
                report.append("<td>&nbsp;</td>");
                report.append("<td>&nbsp;</td>");
                report.append("<td>&nbsp;</td>");
                report.append("<td>&nbsp;</td>");
                report.append("<td>&nbsp;</td>");
                report.append("<td>&nbsp;</td>");
                report.append("</tr>\n");
            } else if (success) {
                report.append("<tr>");
                report.append("<td>").append(lid).append("</td>");
                report.append("<td>").append(description).append("</td>");
                report.append("<td>").append(wins).append("</td>");
                report.append("<td>").append(draws).append("</td>");
                report.append("<td>").append(losses).append("</td>");
                report.append("<td>").append(gamesPlayed).append("</td>");
                report.append("<td>").append(FOUR_DP.format(bs.lowerBound(confidence))).append(" &lt;= ").append(FOUR_DP.format(winScore)).append(" &lt;= ").append(FOUR_DP.format(bs.upperBound(confidence))).append("</td>");
                report.append("<td>").append(TWO_DP.format(100.0 * firstPlayerWins / gamesPlayed)).append("</td>");
                report.append("<td>").append(TWO_DP.format(drawPct)).append("</td>");
                report.append("<td>").append(TWO_DP.format(100.0 * secondPlayerWins / gamesPlayed)).append("</td>");
                report.append("<td>").append(TWO_DP.format(gameLength)).append("</td>");
                report.append("</tr>\n");
            } else if (showFailed || lid >= levels.size() - 2) {
                report.append("<tr>");
                report.append("<td>").append(lid).append("</td>");
                report.append("<td><div class=\"boring\">").append(description).append("</div></td>");
                report.append("<td><div class=\"boring\">").append(wins).append("</div></td>");
                report.append("<td><div class=\"boring\">").append(draws).append("</div></td>");
                report.append("<td><div class=\"boring\">").append(losses).append("</div></td>");
                report.append("<td><div class=\"boring\">").append(gamesPlayed).append("</div></td>");
                report.append("<td><div class=\"boring\">").append(FOUR_DP.format(bs.lowerBound(confidence))).append(" &lt;= ").append(FOUR_DP.format(winScore)).append(" &lt;= ").append(FOUR_DP.format(bs.upperBound(confidence))).append("</div></td>");
                report.append("<td><div class=\"boring\">").append(TWO_DP.format(100.0 * firstPlayerWins / (double) gamesPlayed)).append("</div></td>");
                report.append("<td><div class=\"boring\">").append(TWO_DP.format(drawPct)).append("</div></td>");
                report.append("<td><div class=\"boring\">").append(TWO_DP.format(100.0 * secondPlayerWins / gamesPlayed)).append("</div></td>");
                report.append("<td><div class=\"boring\">").append(TWO_DP.format(gameLength)).append("</div></td>");
                report.append("</tr>\n");
            }
        }

        report.append("</table>\n\n");

        // REASON is set on every exit from doCalculations, which is also where the levels list is
        // stored.
        report.append("<p>").append(config.get(REASON).toString()).append("</p>\n");
        // The rate is truncated to whole percent; for example, 0.6 prints 60.
        report.append("<p class=\"footnote\">Level of Play: <strong>Strong</strong> beats <strong>Weak</strong> ").append((int) (100 * winRate)).append("% of the time (lower bound with ").append(confidence).append(" confidence).</p>\n");

        report.append("<p class=\"footnote\">Draw%, p1 win% and game length may give some indication of trends as AI strength increases.</p>\n");
        report.append("</div>\n\n");
    }

    @Override
    public Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();

        // Stored as doubles and a long to match how the calculation code reads these keys through
        // Number.
        params.put(TEST_DURATION,       RECOMMENDED_TEST_DURATION * 1d);
        params.put(MAX_GAMES_PER_LEVEL,  1000l);
        params.put(CONFIDENCE,          95d);
        params.put(WIN_RATE,            .6d);
        params.put(SCALE_FACTOR,        1.1d);
        params.put(SHOW_FAILED,         Boolean.FALSE);
        params.put(EARLY_EXIT,          Boolean.TRUE);

        return params;
    }

    @Override
    public void htmlTableOfContents(StringBuilder sb) {
        // Uses the same guard as paragraph, so the contents link appears only when its anchor
        // section is written.
        List<Map<String, Object>> levels = (List<Map<String, Object>>) config.get(LEVELS);
        if (levels == null || levels.size()< 2)
            return;

        sb.append("<li><a href=\"#").append(this.getClass().getSimpleName()).append("\">").append(REPORT_NAME).append("</a></li>\n");
    }

    @Override
    protected List<String> results() {

        List<Map<String, Object>> levels = (List<Map<String, Object>>) config.get(LEVELS);

        // The reported number counts every stored entry, including the Random baseline, failed
        // passes and the closing strong-versus-strong entry.
        List<String> results = new ArrayList<String>();
        // When levels were stored the baseline entry is always present, so a missing list or a size
        // of 1 or less means no level was found.
        results.add(levels == null || levels.size() <= 1 ? "Not found" : Integer.toString(levels.size()));
        return results;
    }

    @Override
    protected List<String> headers() {
        // One header to match the single value that results() returns.
        List<String> headers = new ArrayList<String>();
        headers.add(REPORT_NAME);
        return headers;
    }

    @Override
    public void setParams(Map<String, Object> params) {
        // Incoming values overwrite existing keys in config and leave the others in place.
        config.putAll(params);
    }

    @Override
    protected boolean updateRequired() {
        // Returns true on every call, regardless of any results already stored.
        return true;
    }

    @Override
    public boolean isGameConsumer() {
        return false;
    }
}
