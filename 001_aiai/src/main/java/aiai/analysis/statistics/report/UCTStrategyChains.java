/*
 * Measures a chain of UCT playing strengths for two-player games by self-play, starting from a
 * random player and pitting each AI against a UCT search with more iterations. doCalculations
 * drives the chain until another pass would overrun the configured duration. It calls compareAIs,
 * which plays alternating-seat games and appends one result map per match through addLevel. The
 * list is stored in the shared config under the levels key, so doCalculations must run before
 * paragraph, htmlTableOfContents or results show any data. paragraph turns each level into an HTML
 * table row with win, draw and confidence-bound figures.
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
 * Does a self-play test to find an AI of a certain strength, and then a stronger AI with more UCT iterations, and so on.
 * Continues until maximum time is reached.
 * Reports the results as an HTML table.
 */
public class UCTStrategyChains extends BaseGameStat {

    /**
     * A blank table cell, used for the eleven numeric columns of a row that has no games.
     */
    private final static String   EMPTY              = "<td>&nbsp;</td>";
    private static final String   SHOW_FAILED        = "showFailed";
    private static final String   EARLY_EXIT         = "earlyExit";
    private static final String   COUNT              = "count";
    private static final String   DRAWS              = "draws";
    private static final String   WINS               = "strongWins";
    private static final String   DESCRIPTION        = "description";
    private static final String   LEVELS             = "levels";
    private static final int      RECOMMENDED_TEST_DURATION  = 3600;
    /**
     * Value is in seconds; doCalculations multiplies it by 1000 to get a millisecond deadline.
     */
    private static final String   TEST_DURATION      = "SkillChainTestDuration";
    private static final String   MAX_GAMES_PER_LEVEL= "maxGamesPerlevel";
    private static final String   LAST_DURATION      = "lastDuration";
    private static final String   FIRST_PLACE_WINS   = "firstPlaceWins";
    private static final String   GAME_LENGTH        = "gameLength";
    private static final String   SUCCESS            = "success";
    private static final String   CONFIDENCE         = "confidenceInterval";
    private static final String   WIN_RATE           = "winRate(.5<x<=1)";
    private static final String   SCALE_FACTOR       = "scaleFactor";
    private static final String   REASON             = "exitReason";
    private static final String   REPORT_NAME        = "UCT Skill Chains";
    private static final DecimalFormat FOUR_DP = new DecimalFormat("#0.0000");
    private static final DecimalFormat TWO_DP  = new DecimalFormat("#0.00");

    public UCTStrategyChains(DomainWrapper dw, GameReport parent) throws IOException, JSONParserException { super(dw, parent); }

    /**
     * Runs repeated self-play tests between AIs, each given more UCT iterations than the last,
     * then fills config params with the results.
     */
    @Override
    protected void doCalculations(WorkerListener listener) {

        // Only two-player games are measured; otherwise levels is never stored, so paragraph and
        // the table of contents print nothing and results reports Not found.
        if (dw.domain().numAgents() != 2) return;

        System.out.println(config);
        // The key must hold a number or the cast and unboxing fail; 3600 sets endTime one hour
        // after startTime.
        double searchTime = ((Number) config.get(TEST_DURATION)).doubleValue();
        long startTime = System.currentTimeMillis();
        long endTime = (long) (startTime + 1000 * searchTime);
        double weakSearchits = 2;
        // Math.E is used only when the key is absent; params supplies 1.1 by default.
        double factor = JSONUtilities.findDouble(config, SCALE_FACTOR, Math.E);
        List<Map<String, Object>> levels = new ArrayList<>();
        // Row zero is a placeholder for the random player with zero games; paragraph prints it
        // with blank cells and skips the whole table if it is the only row.
        addLevel(levels, "Random", 0, 0, 0, 0, 0, true);
        // Progress is measured in whole seconds, matching the elapsed-seconds values passed to
        // reportProgress later.
        listener.startWork((int) (endTime-startTime) / 1000);
        listener.reportProgress(REPORT_NAME);
        Search weak = new Random();
        Search strong = initSearch(weakSearchits);
        long lastPass = 0;
        boolean theoreticalValueReached = false;
        while (true) {
            long startPass = System.currentTimeMillis();
            compareAIs(listener, startTime, endTime, levels, weak, strong);
            lastPass = System.currentTimeMillis() - startPass;
            // The last pass's duration predicts the next one: with a 3600 s budget, a 200 s pass
            // ending at 3450 s stops the chain, because 3450 + 200 reaches the deadline. A final
            // match then plays the strongest AI against itself.
            if (System.currentTimeMillis() + lastPass >= endTime) {
                // not enough time for another pass
                compareAIs(listener,startTime,Long.MAX_VALUE,levels,strong,strong);
                break;
            }
            // Iterations grow by one up to the initial state's action count, then multiply by the
            // factor. With 5 actions and factor 1.1 the chain runs 2, 3, 4, 5, 5.5, 6.05, which
            // initSearch rounds to 2, 3, 4, 5, 6, 6.
            if (weakSearchits < dw.initialState().numActions()) {
                weakSearchits++; // work up to a branching factor
            } else {
                weakSearchits *= factor; // then scale by the configured factor
            }
            // The previous strong AI becomes the weak one, so each match compares neighbouring
            // strengths in the chain.
            weak = strong;
            strong = initSearch(weakSearchits);
            listener.reportProgress((int) (System.currentTimeMillis() - startTime) / 1000);
        }

        // The report methods read results from config, so they see data only after this point.
        config.put(LEVELS, levels);
        config.put(LAST_DURATION, config.get(TEST_DURATION));
        // This text is printed under the table by paragraph, which requires the key to be present.
        if (!theoreticalValueReached) config.put(REASON, "Search for levels ended: time limit reached.");
        listener.endWork(REPORT_NAME + " complete.");
    }

    /**
     * Per-seat tallies are indexed by player number 1 or 2, and index 0 stays zero. The strong
     * arrays count only the seat the strong AI held. Every compareAIs call replaces all six
     * arrays.
     */
    private int[]   winsByPlayer = new int[3];
    private int[]   lossesByPlayer = new int[3];
    private int[]   drawsByPlayer = new int[3];
    private int[]   strongWinsByPlayer = new int[3];
    private int[]   strongLossesByPlayer = new int[3];
    private int[]   strongDrawsByPlayer = new int[3];
    /**
     * Counts the games finished in the current match; its parity also chooses the seat order.
     */
    private int     count = 0;

    /**
     * Plays games between the two given AIs, alternating seats, and adds a level built from the counts of
     * wins, draws and game lengths.
     */
    private boolean compareAIs(WorkerListener listener, long startTime, long endTime, List<Map<String, Object>> levels, Search weak, Search strong) {

        // Must be present in config as a number; params supplies 1000.
        int maxGamesPerLevel = ((Number) config.get(MAX_GAMES_PER_LEVEL)).intValue();
        int strongWins = 0;
        int draws = 0;
        int firstPlayerWins = 0;
        int cumLength = 0;
        count = 0;
        winsByPlayer = new int[3];
        lossesByPlayer = new int[3];
        drawsByPlayer = new int[3];
        strongWinsByPlayer = new int[3];
        strongLossesByPlayer = new int[3];
        strongDrawsByPlayer = new int[3];
        // The do-while plays at least one game even when maxGamesPerLevel is zero or negative.
        do {
            Domain current = dw.newInstance();
            try {
                Play.PlayStats stats;
                // Even game numbers seat the weak AI first and odd numbers seat the strong AI
                // first, so 1000 games give each AI each seat 500 times.
                if ((count & 1) == 0) {
                    stats = Play.playNoLogging(null, 0, null, new Domain[]{current}, new Search[]{weak, strong}, false);
                    // An mcScore of 1, 0 or -1 is counted as a win, draw or loss for that player;
                    // any other value adds to none of the tallies.
                    if (current.mcScore(2) == 1) ++strongWins;
                    cumLength += stats.gameLength;
                    if (current.mcScore(2) == 1) ++strongWinsByPlayer[2];
                    if (current.mcScore(2) == 0) ++strongDrawsByPlayer[2];
                    if (current.mcScore(2) == -1) ++strongLossesByPlayer[2];
                } else {
                    stats = Play.playNoLogging(null, 0, null, new Domain[]{current}, new Search[]{strong, weak}, false);
                    if (current.mcScore(1) == 1) ++strongWins;
                    cumLength += stats.gameLength;
                    if (current.mcScore(1) == 1) ++strongWinsByPlayer[1];
                    if (current.mcScore(1) == 0) ++strongDrawsByPlayer[1];
                    if (current.mcScore(1) == -1) ++strongLossesByPlayer[1];
                }
                for (int who = 1; who <= 2; ++who) {
                    if (current.mcScore(who) == 1) ++winsByPlayer[who];
                    if (current.mcScore(who) == 0) ++drawsByPlayer[who];
                    if (current.mcScore(who) == -1) ++lossesByPlayer[who];
                }
                // These totals are seat-based: player 1's score is used whichever AI sat there,
                // and paragraph derives player-2 wins from them.
                if (current.mcScore(1) == 1) ++firstPlayerWins;
                if (current.mcScore(1) == 0) ++draws;

            } catch (Exception e) {
                // A failed game ends the match early and saves the level with success false from
                // the games counted so far. max(1, count) avoids dividing by zero when the first
                // game fails.
                double length = (double) cumLength / Math.max(1, count);
                addLevel(levels, strong.toString(), strongWins, draws, count, firstPlayerWins, length, false);
                // The return skips the addLevel after the loop, so a failed match adds exactly one
                // level, not two.
                listener.reportProgress((int) (System.currentTimeMillis() - startTime) / 1000);
                return false;
            }
            ++count;
        } while (count < maxGamesPerLevel);
        // Mean game length; for example, lengths 40, 50 and 60 over 3 games give 50.0.
        double length = (double) cumLength / Math.max(1, count);
        addLevel(levels, strong.toString(), strongWins, draws, count, firstPlayerWins, length, true);
        listener.reportProgress((int) (System.currentTimeMillis() - startTime) / 1000);
        // Both exits return false, and doCalculations ignores the returned value.
        return false;
    }

    /**
     * Appends an AI level to the list of levels, piecing it together from a bunch of stats.
     * Each level is stored as a map with the keys "description", "strongWins", "draws", "count",
     * "firstPlaceWins", "gameLength" and "success".
     */
    private static void addLevel(List<Map<String, Object>> levels, String description, int strongWins, int draws, int count, int firstPlayerWins, double length, boolean success) {
        System.out.println("Added level " + levels.size());
        Map<String, Object> stats = new HashMap<>();
        stats.put(DESCRIPTION, description);
        // Counts are boxed as Long and the length as Double; paragraph reads every value through
        // Number, so either numeric type works.
        stats.put(WINS, (long) strongWins);
        stats.put(DRAWS, (long) draws);
        stats.put(COUNT, (long) count);
        stats.put(FIRST_PLACE_WINS, (long) firstPlayerWins);
        stats.put(GAME_LENGTH, length);
        stats.put(SUCCESS, success);
        levels.add(stats);
    }

    private static Search initSearch(double weakIts) {
        Search search = new UCT();
        Map<String, Object> params = search.defaults();
        params.put("maxSearchSecs", -1.0);
        // Rounds to the nearest whole count and keeps at least one; for example, 5.5 becomes 6 and
        // 0.4 becomes 1.
        params.put("maxIterations", Math.max(1L, Math.round(weakIts)));
        params.put("quietMode", Boolean.TRUE);
        search.init(params);
        return search;
    }

    /**
     * Populates a paragraph of the report with a table showing the results of the play tests between successive levels
     */
    @Override
    public void paragraph(StringBuilder report) {

        List<Map<String, Object>> levels = (List<Map<String, Object>>) config.get(LEVELS);
        // Fewer than two levels means doCalculations has not run or only the random placeholder
        // exists.
        if ((levels == null) || (levels.size() < 2))
            return;

        report.append("<div class=\"section\">\n");
        report.append("<h2 id=\"" + this.getClass().getSimpleName() + "\">" + REPORT_NAME + "</h2>\n");
        report.append("\n<table class=\"compact_report\">\n");
        report.append("<tr><th>Match</th><th>AI</th><th><em>Strong</em> Wins</th><th>Draws</th><th><em>Strong</em> Losses</th><th>#Games</th><th><em>LB Strong</em> Score</th><th><em>Mean Strong</em> Score</th><th><em>UB Strong</em> Score</th><th>p1 Win%</th><th>Draw%</th><th>p2 Win%</th><th>Game Length</th></tr>\n");

        // The win rate only feeds the footnote: 0.6 prints as 60%. Like the reason, it must be
        // present in config.
        double winRate = ((Number) config.get(WIN_RATE)).doubleValue();
        // Confidence is a percentage that defaults to 90 when absent; params sets 95.
        ConfidenceIntervals confidence = ConfidenceIntervals.fromPct(JSONUtilities.findDouble(config, CONFIDENCE, 90));

        for (int lid = 0; lid < levels.size(); ++lid) {

            Map<String, Object> stats = levels.get(lid);
            String description = stats.get(DESCRIPTION).toString();
            int gamesPlayed = ((Number) stats.get(COUNT)).intValue();
            int     wins = ((Number) stats.get(WINS)).intValue();
            int     draws = ((Number) stats.get(DRAWS)).intValue();
            // Losses and player-2 wins come from subtraction. For example, 100 games with 60
            // strong wins and 20 draws give 20 losses, and with 45 player-1 wins player 2 won 35.
            int     losses = gamesPlayed - draws - wins;
            int     firstPlayerWins = ((Number) stats.get(FIRST_PLACE_WINS)).intValue();
            int     secondPlayerWins = gamesPlayed - firstPlayerWins - draws;
            // Draws count half, so 60 wins and 20 draws in 100 games score 0.7. The same ratio,
            // with the game count, goes to BayesianStats for the bounds.
            double  winScore = (wins + draws * 0.5) / gamesPlayed;
            double  drawPct = (100.0 * draws) / gamesPlayed;
            double  gameLength = ((Number) stats.get(GAME_LENGTH)).doubleValue();
            BayesianStats bs = new BayesianStats((wins + draws * 0.5) / gamesPlayed, gamesPlayed);

            // Rows with no games, such as the random placeholder, print 0 as the match number. The
            // ratios above are NaN for these rows but are never printed.
            if (gamesPlayed == 0) {
                report.append("<tr>");
                report.append("<td>").append(0).append("</td>");
                report.append("<td>").append(description).append("</td>");
                report.append(EMPTY);  // wins
                report.append(EMPTY);  // draws
                report.append(EMPTY);  // losses
                report.append(EMPTY);  // count
                report.append(EMPTY);  // LB
                report.append(EMPTY);  // score
                report.append(EMPTY);  // UB
                report.append(EMPTY);  // firstWins
                report.append(EMPTY);  // draws
                report.append(EMPTY);  // secondWins
                report.append(EMPTY);  // gameLength
                report.append("</tr>\n");
            } else {
                report.append("<tr>");
                // Each row's AI is the strong side, and its opponent is the AI of the row above.
                // In the last row the strong AI plays itself, so that row repeats the description
                // above it.
                report.append("<td>").append(lid).append("</td>");
                report.append("<td>").append(description).append("</td>");
                report.append("<td>").append(wins).append("</td>");  // wins
                report.append("<td>").append(draws).append("</td>"); // draws
                report.append("<td>").append(losses).append("</td>");  // losses
                report.append("<td>").append(gamesPlayed).append("</td>");  // count

                report.append("<td>").append(FOUR_DP.format(bs.lowerBound(confidence))).append("</td>");  // LB
                report.append("<td>").append(FOUR_DP.format(winScore)).append("</td>");  // score
                report.append("<td>").append(FOUR_DP.format(bs.upperBound(confidence))).append("</td>");  // UB
                report.append("<td>").append(TWO_DP.format(100.0 * firstPlayerWins / gamesPlayed)).append("</td>");  // p1WinPct
                report.append("<td>").append(TWO_DP.format(drawPct)).append("</td>");  // draw pct
                report.append("<td>").append(TWO_DP.format(100.0 * secondPlayerWins / gamesPlayed)).append("</td>");  // p2WinPct
                report.append("<td>").append(TWO_DP.format(gameLength)).append("</td>");  // gameLength
                report.append("</tr>\n");
            }
        }
        report.append("</table>\n\n");
        // doCalculations stores this reason; without it the toString call would throw.
        report.append("<p>").append(config.get(REASON).toString()).append("</p>");
        // The confidence object is printed through its own string form, and the win rate is
        // truncated to a whole percent.
        report.append("<p class=\"footnote\">Level of Play: <strong>Strong</strong> beats <strong>Weak</strong> ").append((int) (100 * winRate)).append("% of the time (lower bound with " + confidence + " confidence).</p>");
        report.append("<p class=\"footnote\">Draw%, p1 win% and game length may give some indication of trends as AI strength increases.</p>");

        report.append("</div>\n\n");
    }

    @Override
    public Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        // Defaults are a one-hour test, at most 1000 games per level, 95% confidence, a 0.6 win
        // rate and iteration growth by 1.1.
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
        // Like paragraph, this shows nothing when LEVELS has not been set by doCalculations.
        List<Map<String, Object>> levels = (List<Map<String, Object>>) config.get(LEVELS);
        if ((levels == null) || (levels.size() < 2))
            return;

        // The anchor matches the h2 id written by paragraph, so the link jumps to that section.
        sb.append("<li><a href=\"#" + this.getClass().getSimpleName() + "\">" + REPORT_NAME + "</a></li>\n");
    }

    @Override protected List<String> results() {
        List<Map<String, Object>> levels = (List<Map<String, Object>>) config.get(LEVELS);
        List<String> results = new ArrayList<>();
        // Gives the level count including the random row, so five levels give "5"; one level or
        // none gives Not found.
        results.add((levels == null || levels.size() <= 1) ? "Not found" : Integer.toString(levels.size()));
        return results;
    }

    @Override protected List<String> headers() {
        List<String> headers = new ArrayList<>();
        headers.add(REPORT_NAME);
        return headers;
    }

    /**
     * Merges over the existing config, replacing any keys the given map also holds.
     */
    @Override public void setParams(Map<String, Object> params) { config.putAll(params); }

    /** @return true if this report may need to be re-calculated if the game has been updated, otherwise false. */
    @Override protected boolean updateRequired() { return true; }

    @Override public boolean isGameConsumer() { return false; }
}
