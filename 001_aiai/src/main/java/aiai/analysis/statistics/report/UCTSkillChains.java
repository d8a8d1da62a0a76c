/*
 * Builds a ladder of playing strengths for a two-player game. A weaker search agent, starting with
 * a random mover, plays UCT agents whose iteration budgets keep growing. doCalculations drives the
 * loop, and compareAIs plays alternating-seat games until a Bayesian lower bound shows the
 * stronger side reaches the configured win rate, the game cap is hit or the deadline passes; each
 * outcome is appended as a level map. A successful strong agent becomes the next weak baseline.
 * The per-seat counters written by compareAIs are read by theoreticalValueReached to stop once
 * play converges, and paragraph later renders the stored levels from config as an HTML table.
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

/**
 * This report compares a range of playouts per move in order to identify a range
 * of different levels of play for an agent.
 *
 */
public class UCTSkillChains extends BaseGameStat {
    /**
     * Blank table cell; a zero-game row pads its nine statistic columns with it so the row still
     * spans all eleven headers.
     */
    private static final String EMPTY = "<td>&nbsp;</td>";

    private static final String SHOW_FAILED = "showFailed";
    private static final String EARLY_EXIT = "earlyExit";
    private static final String COUNT = "count";
    private static final String DRAWS = "draws";
    private static final String WINS = "strongWins";
    private static final String DESCRIPTION = "description";
    private static final String LEVELS = "levels";
    /**
     * Default test length in seconds, offered through params.
     */
    private static final int RECOMMENDED_TEST_DURATION = 3600;
    private static final String TEST_DURATION = "SkillChainTestDuration";
    private static final String MAX_GAMES_PER_LEVEL = "maxGamesPerlevel";
    private static final String LAST_DURATION = "lastDuration";
    private static final String FIRST_PLACE_WINS = "firstPlaceWins";
    private static final String GAME_LENGTH = "gameLength";
    private static final String SUCCESS = "success";
    private static final String CONFIDENCE = "confidenceInterval";
    private static final String WIN_RATE = "winRate(.5<x<=1)";
    private static final String SCALE_FACTOR = "scaleFactor";
    private static final String REASON = "exitReason";
    private static final String REPORT_NAME = "UCT Skill Chains";

    /**
     * Four places for the score interval cell, two for percentages and game length.
     */
    private static final DecimalFormat FOUR_DP = new DecimalFormat("#0.0000");
    private static final DecimalFormat TWO_DP = new DecimalFormat("#0.00");

    public UCTSkillChains(DomainWrapper dw, GameReport parent) throws IOException, JSONParserException {
        super(dw, parent);
    }

    @Override
    protected void doCalculations(final WorkerListener listener) {
        // Player indices 1 and 2 are hard-wired into the counters and seat swapping below, so any
        // other agent count returns without storing levels, and paragraph then prints nothing.
        if (dw.domain().numAgents() != 2) {
            //This report will only work on a two player game.
            return;
        }

        System.out.println(config);

        // Duration is in seconds; 3600 gives an end time 3,600,000 ms after the start.
        double duration = ((Number) config.get(TEST_DURATION)).doubleValue();
        long startTime = System.currentTimeMillis();
        long endTime = (long) (startTime + 1000.0 * duration);

        // Iteration budget for the next strong UCT agent; starts at 2 and only grows.
        double weakSearchits = 2.0;
        // Growth multiplier used once the budget reaches the action count; falls back to e when
        // the key is absent, while params supplies 1.1.
        final double factor = JSONUtilities.findDouble(config, SCALE_FACTOR, Math.E);

        final boolean earlyExit = JSONUtilities.findBoolean(config, EARLY_EXIT, true);

        final List<Map<String, Object>> levels = new ArrayList<>();
        // Level 0 is the random mover, recorded with zero games so paragraph prints it as a blank
        // row.
        addLevel(levels, "Random", 0, 0, 0, 0, 0.0, true);

        // Work is sized in whole seconds, matching the elapsed-second progress reports in this
        // loop and in compareAIs.
        listener.startWork((int) (endTime - startTime) / 1000);
        listener.reportProgress(REPORT_NAME);

        //Do these outside
        Search weak = new Random();
        // First challenger: UCT with 2 iterations per move.
        Search strong = initSearch(weakSearchits);

        // Length of the last comparison in ms, used as the estimate for the next one in the
        // deadline test.
        long lastPass = 0;
        boolean theoreticalValueReached = false;

        // Counts passes that end with convergence since the last success; a success resets it.
        int consecutiveDeadLevels = 0;
        while (true) {

            long startPass = System.currentTimeMillis();
            //Then do this inside the while loop
            boolean success = compareAIs(listener, startTime, endTime, levels, weak, strong);
            lastPass = System.currentTimeMillis() - startPass;

            if (success) {
                System.out.println("New level at: " + Math.round(weakSearchits) + " in " + lastPass + "ms");
                consecutiveDeadLevels = 0;
            }
            // Stops if another pass as long as the last would overrun the deadline; a 200 s pass
            // with 150 s left ends the search. Because of short-circuiting,
            // theoreticalValueReached runs only when time remains, and the counter only grows
            // while it returns true, so the early exit needs earlyExit and more than 20 converged
            // passes since the last success.
            if (System.currentTimeMillis() + lastPass >= endTime
                    || theoreticalValueReached() && ++consecutiveDeadLevels > 20 && earlyExit) {
                //Also stop when one AI consistently beats the other.
                break;
            } else {
                // The budget climbs by one per pass until it reaches the initial state's action
                // count, then grows geometrically: with 10 actions and factor 1.1 it goes 9, 10,
                // 11, 12.1, 13.31, which initSearch rounds to 11, 12, 13.
                if (weakSearchits < dw.initialState().numActions()) {
                    weakSearchits ++;
                } else {
                    weakSearchits *= factor;
                }
                // Only a proven stronger agent becomes the new baseline; after a failure the same
                // weak agent faces a larger budget.
                if (success) {
                    //Move up the "strong" AI to the new "weak"
                    weak = strong;
                }
                // A fresh UCT is built each pass with the new budget.
                strong = initSearch(weakSearchits);
            }
            listener.reportProgress((int) (System.currentTimeMillis() - startTime) / 1000);
        }

        //Add the strongest level too, with no time limit
        compareAIs(listener, startTime, Long.MAX_VALUE, levels, strong, strong);
        // theoreticalValueReached also writes the exit reason when it returns true.
        theoreticalValueReached = theoreticalValueReached();

        //Now lets put the warning text into the exit reason.

        config.put(LEVELS, levels);
        // Records the duration these levels were computed with.
        config.put(LAST_DURATION, config.get(TEST_DURATION));

        // When not converged, any reason written during the loop is replaced with the time-limit
        // message.
        if (!theoreticalValueReached) {
            config.put(REASON, "Search for levels ended: time limit reached.");
        }

        listener.endWork(REPORT_NAME + " complete.");
    }

    /**
     * Check if we are pretty close to a theoretical result.
     */
    private boolean theoreticalValueReached() {
        // Judges convergence from the counters left by the most recent compareAIs call.
        int maxGamesPerLevel = ((Number) config.get(MAX_GAMES_PER_LEVEL)).intValue();
        double winRate = ((Number) config.get(WIN_RATE)).doubleValue();

        // Weak side's allowance: with 1000 games and rate 0.6 the threshold is 600 and the weak
        // side may score up to 400.
        int strongThreshhold = (int) (maxGamesPerLevel * winRate);
        int weakPointsMax = maxGamesPerLevel - strongThreshhold;

        // Weak agent's results in each seat, found by removing the strong agent's results for that
        // seat from the seat totals.
        int weakWinsP1 = winsByPlayer[1] - strongWinsByPlayer[1];
        int weakDrawsP1 = drawsByPlayer[1] - strongDrawsByPlayer[1];
        int weakDrawsP2 = drawsByPlayer[2] - strongDrawsByPlayer[2];
        int weakWinsP2 = winsByPlayer[2] - strongWinsByPlayer[2];

        // Player 1 has converged if the weak agent won more than the allowance from seat 1, or
        // seat 1 won every game; with count 0 both totals are 0, so this branch returns true.
        if (weakWinsP1 > weakPointsMax || winsByPlayer[1] == count) {
            System.out.println("Converged to p1 win; no more levels expected: " + weakWinsP1 + "<=" + weakPointsMax);
            config.put(REASON, "Search for levels ended. Close to theoretical value: player 1 wins.");
            return true;
        } else if (weakWinsP2 > weakPointsMax || winsByPlayer[2] == count) {
            System.out.println("Converged to p2 win; no more levels expected: " + weakWinsP2 + "<=" + weakPointsMax);
            config.put(REASON, "Search for levels ended. Close to theoretical value: player 2 wins.");
            return true;
        } else if ((weakDrawsP1 + weakDrawsP2) / 2 > weakPointsMax || drawsByPlayer[1] == count) {
            System.out.println("Converged to draw; no more levels expected: " + ((weakDrawsP1 + weakDrawsP2) / 2) + "<=" + weakPointsMax);
            config.put(REASON, "Search for levels ended. Close to theoretical value: draw.");
            return true;
        } else {
            // Diagnostic output only; no state changes on this path.
            System.out.print("Convergence - weak. p1: " + weakWinsP1 + "<=" + weakPointsMax);
            System.out.print(", p2: " + weakWinsP2 + "<=" + weakPointsMax);
            System.out.println(", draw: " + ((weakDrawsP1 + weakDrawsP2) / 2) + "<=" + weakPointsMax);
            System.out.print("Convergence - all. p1: " + winsByPlayer[1]);
            System.out.print(", p2: " + winsByPlayer[2]);
            System.out.println(", draw: " + drawsByPlayer[1]);
        }

        return false;
    }

    /**
     * Store positional information for the levels.
     */
    private int[] winsByPlayer = new int[3];
    /**
     * Indexed by player 1 or 2, slot 0 unused; compareAIs replaces all six arrays at the start of
     * each comparison.
     */
    private int[] lossesByPlayer = new int[3];
    private int[] drawsByPlayer = new int[3];

    /**
     * Store positional information for the levels (strong agent only).
     */
    private int[] strongWinsByPlayer = new int[3];
    /**
     * Strong agent's results counted only in the seat it held; subtracting these from the totals
     * above gives the weak side's results.
     */
    private int[] strongLossesByPlayer = new int[3];
    private int[] strongDrawsByPlayer = new int[3];

    /**
     * Count of number of games in the last comparison of levels of play.
     */
    private int count = 0;


    /**
     * Plays weak against strong until the bound is met, the game cap is hit, the deadline passes
     * or a game throws; every exit appends one level, and only the bound returns true.
     */
    private boolean compareAIs(final WorkerListener listener, final long startTime, final long endTime,
                               final List<Map<String, Object>> levels, Search weak, Search strong) {
        double winRate = ((Number) config.get(WIN_RATE)).doubleValue();
        // Confidence defaults to 90 when the key is missing.
        ConfidenceIntervals confidence = ConfidenceIntervals.fromPct(
                JSONUtilities.findDouble(config, CONFIDENCE, 90));
        int maxGamesPerLevel = ((Number) config.get(MAX_GAMES_PER_LEVEL)).intValue();

        int strongWins = 0;
        int draws = 0;
        int firstPlayerWins = 0;

        int cumLength = 0;
        // Counters are reset so theoreticalValueReached sees only this comparison.
        count = 0;
        winsByPlayer = new int[3];
        lossesByPlayer = new int[3];
        drawsByPlayer = new int[3];
        strongWinsByPlayer = new int[3];
        strongLossesByPlayer = new int[3];
        strongDrawsByPlayer = new int[3];

        while (true) {
            //Now play the games according to the tree structure described by the search agents

            Domain current = dw.newInstance();
            try {
                // Even game numbers seat the strong agent second and odd ones first, so games 0,
                // 2, 4 have it as player 2 and seats alternate evenly.
                if ((count & 1) == 0) {
                    //Strong agent is 2nd player
                    Play.PlayStats stats = Play.playNoLogging(null, 0, null, new Domain[]{current}, new Search[]{weak, strong}, false);
                    // Scores are compared to 1, 0 and -1, taken here as win, draw and loss for the
                    // given player.
                    if (current.mcScore(2) == 1) {
                        strongWins++;
                    }

                    cumLength += stats.gameLength;
                    //Count stuff by player too
                    if (current.mcScore(2) == 1) {
                        strongWinsByPlayer[2]++;
                    }
                    if (current.mcScore(2) == 0) {
                        strongDrawsByPlayer[2]++;
                    }
                    if (current.mcScore(2) == -1) {
                        strongLossesByPlayer[2]++;
                    }
                } else {
                    //Strong agent is 1st player
                    Play.PlayStats stats = Play.playNoLogging(null, 0, null, new Domain[]{current}, new Search[]{strong, weak}, false);
                    if (current.mcScore(1) == 1) {
                        strongWins++;
                    }

                    cumLength += stats.gameLength;
                    //Count stuff by player too
                    if (current.mcScore(1) == 1) {
                        strongWinsByPlayer[1]++;
                    }
                    if (current.mcScore(1) == 0) {
                        strongDrawsByPlayer[1]++;
                    }
                    if (current.mcScore(1) == -1) {
                        strongLossesByPlayer[1]++;
                    }
                }


                //Count wins per player
                for (int who=1; who<=2; who++) {
                    // Seat totals over both agents; theoreticalValueReached subtracts the strong
                    // arrays from these.
                    if (current.mcScore(who) == 1) {
                        winsByPlayer[who]++;
                    }
                    if (current.mcScore(who) == 0) {
                        drawsByPlayer[who]++;
                    }
                    if (current.mcScore(who) == -1) {
                        lossesByPlayer[who]++;
                    }
                }

                if (current.mcScore(1) == 1) {
                    firstPlayerWins++;
                }

                // A game counts as drawn when player 1 scores 0.
                if (current.mcScore(1) == 0) {
                    draws++;
                }

            } catch (Exception e) {
                // Something went wrong during play: record this level as failed.
                double length = ((double) cumLength / Math.max(1, count));
                addLevel(levels, strong.toString(), strongWins, draws, count, firstPlayerWins, length, false);
                return false;
            }

            count++;
            // The games played so far are passed as the count argument, so the score is measured
            // against them.
            if (checkBounds(strongWins, draws, count, confidence, winRate)) {
                double length = ((double) cumLength / count);
                addLevel(levels, strong.toString(), strongWins, draws, count, firstPlayerWins, length, true);
                return true;
            } else if (count >= maxGamesPerLevel) {
                double length = ((double) cumLength / count);
                addLevel(levels, strong.toString(), strongWins, draws, count, firstPlayerWins, length, false);
                return false;
            }

            //Time limit
            if (System.currentTimeMillis() > endTime) {
                double length = ((double) cumLength / count);
                addLevel(levels, strong.toString(), strongWins, draws, count, firstPlayerWins, length, false);
                return false;
            }

            listener.reportProgress((int) (System.currentTimeMillis() - startTime) / 1000);
        }
    }

    /**
     * Counts are boxed as Long, and paragraph reads them back through Number.
     */
    private static void addLevel(List<Map<String, Object>> levels,
                                 String description, int strongWins, int draws, int count, int firstPlayerWins, double length, boolean success) {
        System.out.println("Added level " + levels.size());

        Map<String, Object> stats = new HashMap<>();
        stats.put(DESCRIPTION, description);
        stats.put(WINS, (long) strongWins);
        stats.put(DRAWS, (long) draws);
        stats.put(COUNT, (long) count);
        stats.put(FIRST_PLACE_WINS, (long) firstPlayerWins);
        stats.put(GAME_LENGTH, length);
        stats.put(SUCCESS, success);
        levels.add(stats);
    }

    /**
     * A draw counts as half a win: 30 wins and 10 draws in 50 games give 35/50 = 0.7, which passes
     * only if the Bayesian lower bound at the chosen confidence is at least winRate, e.g. 0.6.
     */
    private static boolean checkBounds(int wins, int draws, int count, ConfidenceIntervals confidence, double winRate) {
        BayesianStats bs = new BayesianStats((wins + draws * 0.5) / count, count);
        if (bs.lowerBound(confidence) >= winRate) {
            return true;
        }
        return false;
    }

    /**
     * Builds a UCT agent bounded by iteration count; the budget is rounded and held at least 1, so
     * 2.7 gives 3 and 0.4 gives 1.
     */
    private static Search initSearch(final double weakIts) {
        Search uct = new UCT();
        Map<String, Object> params = uct.defaults();
        params.put("maxSearchSecs", -1.0);
        params.put("maxIterations", Math.max(1L, Math.round(weakIts)));
        params.put("quietMode", Boolean.TRUE);
        uct.init(params);
        return uct;
    }

    @Override
    public void paragraph(StringBuilder report) {
        // Needs the Random level plus at least one comparison; otherwise nothing is written,
        // matching htmlTableOfContents.
        List<Map<String, Object>> levels = (List<Map<String, Object>>) config.get(LEVELS);
        if (levels == null || levels.size() < 2) {
            return;
        }

        // The cast needs the key to be present; params supplies false.
        boolean showFailed = (Boolean) config.get(SHOW_FAILED);

        report.append("<div class=\"section\">\n");
        report.append("<h2 id=\"").append(this.getClass().getSimpleName()).append("\">").append(REPORT_NAME).append("</h2>");
        report.append("\n\n<table class=\"compact_report\">");
        report.append("<tr><th>Match</th><th>AI</th><th><em>Strong</em> Wins</th><th>Draws</th><th><em>Strong</em> Losses</th><th>#Games</th><th><em>Strong</em> Score</th><th>p1 Win%</th><th>Draw%</th><th>p2 Win%</th><th>Game Length</th></tr>\n");


        double winRate = ((Number) config.get(WIN_RATE)).doubleValue();
        ConfidenceIntervals confidence = ConfidenceIntervals.fromPct(
                JSONUtilities.findDouble(config, CONFIDENCE, 90));

        for (int lid = 0; lid < levels.size(); lid++) {
            Map<String, Object> stats = levels.get(lid);

            String description = stats.get(DESCRIPTION).toString();
            int gamesPlayed = ((Number) stats.get(COUNT)).intValue();
            int wins = ((Number) stats.get(WINS)).intValue();
            int draws = ((Number) stats.get(DRAWS)).intValue();
            // Losses and second-player wins are derived by subtraction, since only wins, draws and
            // first-player wins are stored.
            int losses = gamesPlayed - draws - wins;
            int firstPlayerWins = ((Number) stats.get(FIRST_PLACE_WINS)).intValue();
            int secondPlayerWins = gamesPlayed - firstPlayerWins - draws;
            // For zero-game rows these divisions give NaN, but such rows print blanks in the
            // branch below.
            double winScore = ((wins + draws * 0.5) / gamesPlayed);
            double drawPct = 100 * (double) draws / gamesPlayed;
            double gameLength = ((Number) stats.get(GAME_LENGTH)).doubleValue();
            boolean success = (Boolean) stats.get(SUCCESS);
            BayesianStats bs = new BayesianStats((wins + draws * 0.5) / gamesPlayed, gamesPlayed);

            // The Random level lands here, having been stored with zero games.
            if (gamesPlayed == 0) {
                report.append("<tr>");
                report.append("<td>0</td>");
                report.append("<td>").append(description).append("</td>");
                report.append(EMPTY);
                report.append(EMPTY);
                report.append(EMPTY);
                report.append(EMPTY);
                report.append(EMPTY);
                report.append(EMPTY);
                report.append(EMPTY);
                report.append(EMPTY);
                report.append(EMPTY);
                report.append("</tr>\n");
            } else if (success) {
                report.append("<tr>");
                report.append("<td>").append(lid).append("</td>");
                report.append("<td>").append(description).append("</td>");
                report.append("<td>").append(wins).append("</td>");
                report.append("<td>").append(draws).append("</td>");
                report.append("<td>").append(losses).append("</td>");
                report.append("<td>").append(gamesPlayed).append("</td>");
                report.append("<td>").append(
                        FOUR_DP.format(bs.lowerBound(confidence))).append(" &lt;= ").append(FOUR_DP.format(winScore))
                        .append(" &lt;= ")
                        .append(FOUR_DP.format(bs.upperBound(confidence))).append("</td>");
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
                report.append("<td><div class=\"boring\">").append(
                        FOUR_DP.format(bs.lowerBound(confidence))).append(" &lt;= ").append(FOUR_DP.format(winScore))
                        .append(" &lt;= ")
                        .append(FOUR_DP.format(bs.upperBound(confidence))).append("</div></td>");
                report.append("<td><div class=\"boring\">").append(TWO_DP.format(100.0 * firstPlayerWins / gamesPlayed)).append("</div></td>");
                report.append("<td><div class=\"boring\">").append(TWO_DP.format(drawPct)).append("</div></td>");
                report.append("<td><div class=\"boring\">").append(TWO_DP.format(100.0 * secondPlayerWins / gamesPlayed)).append("</div></td>");
                report.append("<td><div class=\"boring\">").append(TWO_DP.format(gameLength)).append("</div></td>");
                report.append("</tr>\n");
            }
        }
        report.append("</table>\n\n");
        // doCalculations sets the reason on every path that stores levels, so it is present
        // whenever this point is reached after a run.
        report.append("<p>").append(config.get(REASON).toString()).append("</p>\n");

        // The win rate prints as a whole percentage, e.g. 0.6 becomes 60%.
        report.append("<p class=\"footnote\">Level of Play: <strong>Strong</strong> beats <strong>Weak</strong> ")
                .append((int) (100 * winRate)).append("% of the time (lower bound with ").append(confidence).append(" confidence).</p>\n");
        report.append("<p class=\"footnote\">Draw%, p1 win% and game length may give some indication of trends as AI strength increases.</p>\n");
        report.append("</div>\n\n");
    }

    @Override
    public Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        // Defaults: one hour, at most 1000 games per level, 95% confidence, 0.6 target score and
        // 1.1 growth.
        params.put(TEST_DURATION, (double) RECOMMENDED_TEST_DURATION);
        params.put(MAX_GAMES_PER_LEVEL, 1000L);
        params.put(CONFIDENCE, 95.0);
        params.put(WIN_RATE, 0.6);
        params.put(SCALE_FACTOR, 1.1);
        params.put(SHOW_FAILED, Boolean.FALSE);
        params.put(EARLY_EXIT, Boolean.TRUE);
        return params;
    }

    @Override
    public void htmlTableOfContents(StringBuilder sb) {
        // Same guard as paragraph, so the link only appears when the section with that anchor is
        // written.
        List<Map<String, Object>> levels = (List<Map<String, Object>>) config.get(LEVELS);
        if (levels == null || levels.size() < 2) {
            return;
        }
        sb.append("<li><a href=\"#").append(this.getClass().getSimpleName()).append("\">").append(REPORT_NAME).append("</a></li>\n");
    }

    @Override
    protected List<String> results() {
        List<Map<String, Object>> levels = (List<Map<String, Object>>) config.get(LEVELS);
        List<String> results = new ArrayList<>();

        // The level count includes the Random row and the self-play row.
        results.add(levels == null || levels.size() <= 1 ? "Not found" : Integer.toString(levels.size()));
        return results;
    }

    @Override
    protected List<String> headers() {
        List<String> headers = new ArrayList<>();
        headers.add(REPORT_NAME);
        return headers;
    }

    @Override
    public void setParams(Map<String, Object> params) {
        // Merges over the existing config; keys not given keep their old values.
        config.putAll(params);
    }

    @Override
    protected boolean updateRequired() {
        // The report is recomputed every time.
        return true;
    }

    /**
     * Games are run by compareAIs itself rather than taken in from outside.
     */
    @Override
    public boolean isGameConsumer() {
        //We'll take our own approach here.
        return false;
    }
}
