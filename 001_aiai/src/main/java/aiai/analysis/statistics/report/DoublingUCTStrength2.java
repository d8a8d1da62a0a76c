/*
 * Measures how much UCT gains from doubling its iteration budget, by playing levels of games
 * between a weaker and a stronger UCT player where the stronger gets twice the weaker's
 * iterations. doCalculations drives the levels, doubling the weaker budget after each pass until
 * the next pass is predicted to overrun the configured duration. compareAIs plays a fixed number
 * of games per level, rotating the strong player's seat, and addLevel appends a stats map to a
 * list that is stored in config under LEVELS. paragraph, htmlTableOfContents and results read that
 * list back, so they expect doCalculations to have run first or config to already hold LEVELS.
 */
package aiai.analysis.statistics.report;

import aiai.analysis.Play;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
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

/**
 * Doubling UCT Strength.
 * <p/>
 * Plays UCT against UCT with twice as many iterations, doubling the
 * iterations at each level until the test duration is used up.
 *
 */
public class DoublingUCTStrength2 extends BaseGameStat
{

    /**
     * Keys of each per-level stats map written by addLevel and read back by paragraph.
     */
    private static final String COUNT = "count";

    private static final String DRAWS = "draws";

    private static final String WINS = "strongWins";

    private static final String DESCRIPTION = "description";

    private static final String LEVELS = "levels";

    /**
     * Default test duration in seconds, offered by params.
     */
    private static final int RECOMMENDED_TEST_DURATION = 3600; // seconds


    /**
     * Config key for the total time budget in seconds, read by doCalculations and copied to
     * LAST_DURATION when it finishes.
     */
    private static final String TEST_DURATION = "SkillChainTestDuration(s)";

    /**
     * Config key for how many games compareAIs plays at every level; averages are divided by this
     * value.
     */
    private static final String MAX_GAMES_PER_LEVEL = "maxGamesPerlevel";

    private static final String LAST_DURATION = "lastDuration";

    private static final String FIRST_PLACE_WINS = "firstPlaceWins";

    private static final String GAME_LENGTH = "gameLength";

    private static final String CONFIDENCE = "confidenceInterval";

    private static final String REPORT_NAME = "Doubling UCT Strength";

    /**
     * Four decimal places are used for the scores in the raw CSV block, two for the HTML table.
     */
    private static final DecimalFormat FOUR_DP = new DecimalFormat("#0.0000");

    private static final DecimalFormat TWO_DP = new DecimalFormat("#0.00");

    private static final String ITS = "strongIts";

    // By player stats
    private static final String SWBP = "strongWinsByPlayer";

    private static final String SDBP = "strongDrawsByPlayer";

    private static final String SLBP = "strongLossesByPlayer";

    private static final String BF = "averageBranchingFactor";

    /**
     * Config key for the strong player's per-action iterations at the first level; params defaults
     * it to 2, giving a first match of 1 vs 2.
     */
    private static final String START_ITS = "strongStartIterations";

    /**
     * Constructor, generally called by {@link GameReport}.
     *
     * @param dw     contains game classes/parameters.
     * @param parent owner of this game stat.
     * @throws IOException         if config file cannot be found or read.
     * @throws JSONParserException if JSON is in any way malformed.
     */
    public DoublingUCTStrength2(final DomainWrapper dw, final GameReport parent)
    throws IOException, JSONParserException
    {
        super(dw, parent);
    }

    /**
     * Calculation method.
     */
    @Override
    protected void doCalculations(final WorkerListener listener)
    {
        // Dumps the whole config to standard output before the run.
        System.out.println(config);

        // The duration is read as a Number so that a Long or Double from JSON both work, and it is
        // converted to an absolute deadline in milliseconds.
        final double searchTime =
                ((Number) config.get(TEST_DURATION)).doubleValue(); // time in secs
        final long startTime = System.currentTimeMillis();
        final long endTime = (long) (startTime + searchTime * 1000);
        final List<Map<String, Object>> levels
                = new ArrayList<Map<String, Object>>();

        // Progress is measured in whole seconds, matching the elapsed-seconds reports sent later
        // in the loop.
        listener.startWork((int) (endTime - startTime) / 1000);
        listener.reportProgress(REPORT_NAME);

        // Starting UCT iterations divided by 2, so the first test
        // has the strong player at the starting iterations.
        int itMultiplier = ((Number) config.get(START_ITS)).intValue() / 2;

        // Each pass plays weak against double-weak, then doubles. With START_ITS of 2 the passes
        // run 1 vs 2, 2 vs 4, 4 vs 8 and so on; an odd start is rounded down, so 3 also begins at
        // 1 vs 2.
        while (true)
        {
            System.out.println((itMultiplier) + " vs " + (itMultiplier << 1));

            final long startPass = System.currentTimeMillis();

            // The shift gives the strong budget, twice the weak one.
            compareAIs(listener, levels, itMultiplier, (itMultiplier << 1));

            final long lastPass = System.currentTimeMillis() - startPass;

            // Stops if repeating a pass as long as the last one would reach the deadline. For
            // example, with a 3600 s budget, a pass ending at 3000 s that took 700 s gives 3700 ≥
            // 3600 and the loop ends. The loop also ends once the multiplier exceeds one billion.
            if (
                    ((System.currentTimeMillis() + lastPass) >= endTime)
                    || (itMultiplier > 1000000000))
            {
                // 1 billion; the time may be exhausted anyway.
                break;
            }

            // Doubles only after the stop check, so the final level recorded is the last one
            // actually played.
            itMultiplier <<= 1;

            listener.reportProgress(
                    (int) (System.currentTimeMillis() - startTime) / 1000);
        }

        // Publishes the results into config, which paragraph, htmlTableOfContents and results
        // later read.
        config.put(LEVELS, levels);
        config.put(LAST_DURATION, config.get(TEST_DURATION));

        listener.endWork("Doubling UCT Strength complete.");
    }

    /**
     * Plays maxGamesPerLevel games at one budget pair and records them as a single level via
     * addLevel. Nothing is added for the level if a game throws.
     */
    private void compareAIs(final WorkerListener listener,
                            final List<Map<String, Object>> levels,
                            final int weakIts,
                            final int strongIts)
    {
        final int maxGamesPerLevel =
                ((Number) config.get(MAX_GAMES_PER_LEVEL)).intValue();

        // Strong wins
        int strongWins = 0;
        int draws = 0;
        int firstPlayerWins = 0;
        int cumLength = 0;
        double cumActionCounts = 0;

        // By-player stats
        final int[] strongWinsByPlayer = new int[dw.domain().numAgents()];
        final int[] strongLossesByPlayer = new int[dw.domain().numAgents()];
        final int[] strongDrawsByPlayer = new int[dw.domain().numAgents()];

        int count = 0;

        // count advances only after a game completes, so it also decides which seat the strong
        // player takes next.
        while (count < maxGamesPerLevel)
        {
            // Create new game instance each time.
            final Domain current = dw.newInstance();

            try
            {
                // Strong player cycles round based on count

                final int position = count % current.numAgents();
                // Players are numbered from 1. With two agents the strong player takes seat 1 on
                // even counts and seat 2 on odd counts, so each seat gets half the games when the
                // game count is even.
                final int strongWho = position + 1;
                final Play.PlayStats stats
                        = playNoLogging(current, strongWho, weakIts, strongIts);

                // An mcScore of 1 is counted as a win for that player and 0 as a draw; the
                // by-player block below also counts -1 as a loss.
                if (current.mcScore(strongWho) == 1)
                {
                    strongWins++;
                }
                if (current.mcScore(strongWho) == 0)
                {
                    draws++;
                }

                cumLength += stats.gameLength;

                // Adds this game's average number of options per move; max(1, ...) keeps a game
                // with no moves from dividing by zero. For example, 120 actions over 10 moves adds
                // 12.
                cumActionCounts +=
                        ((double) stats.actionCount
                        / Math.max(1, stats.gameLength));

                if (current.mcScore(strongWho) == 1)
                {
                    strongWinsByPlayer[position] += 1;
                }
                if (current.mcScore(strongWho) == 0)
                {
                    strongDrawsByPlayer[position] += 1;
                }
                if (current.mcScore(strongWho) == -1)
                {
                    strongLossesByPlayer[position] += 1;
                }

                // Counts seat-1 wins whichever AI held that seat, for the p1 columns of the
                // report.
                if (current.mcScore(1) == 1)
                {
                    firstPlayerWins++;
                }

                count++;
            }
            catch (Exception e)
            {
                // On any failure the trace is printed and the method returns without calling
                // addLevel, so the level is absent from the list while doCalculations carries on
                // doubling.
                e.printStackTrace();
                return;
            }

        }
        // Both averages divide by maxGamesPerLevel, which equals the number of games played
        // whenever the loop finished.
        final double length = (double) cumLength / maxGamesPerLevel;
        final double bf = cumActionCounts / maxGamesPerLevel;

        // The description names the strong budget, for example "UCT (x4)" for the 2 vs 4 level.
        addLevel(levels, "UCT (x" + strongIts + ")",
                strongWins, draws, maxGamesPerLevel, firstPlayerWins,
                strongWinsByPlayer, strongDrawsByPlayer, strongLossesByPlayer,
                length, bf, strongIts);
    }

    /**
     * Plays a game at full speed, ie. without logging, message parsing, GUI
     * updates, etc. The player given by strongWho uses the stronger AI.
     *
     * @param domain The domain to solve.
     * @param strongWho player playing stronger AI
     * @param weakIts iterations for weaker AI
     * @param strongIts iterations for stronger AI
     * @return A play statistics object containing the game length, the
     *         action count.
     * @throws Exception if needed.
     */
    private final Play.PlayStats playNoLogging(final Domain domain,
                                               final int strongWho,
                                               final int weakIts,
                                               final int strongIts)
    throws Exception
    {
        // The stats object is sized one larger than the agent count, and its move and action
        // totals are built up by the loop below.
        final Play.PlayStats stats = new Play.PlayStats();
        stats.init(domain.numAgents() + 1);

        while (!domain.isTerminal())
        {
            // The search budget for this move is the mover's level iterations times the number of
            // legal actions. For example, 4 iterations with 10 actions gives 40 iterations, so the
            // budget grows with the branching factor.
            final int player = domain.getOwner();

            // Resolve the iterations to be run.
            final int its =
                    player == strongWho ? strongIts * domain.numActions()
                                        : weakIts * domain.numActions();

            // We get an action from a fresh search
            final Search search = this.initSearch(its);
            // A new UCT search is built for every move, so no tree is carried from one move to the
            // next.
            final String action = search.search(null, domain, null);

            // Actions are counted before the move is applied, so each count is the number of
            // options at the state where the choice was made.
            final int actionCount = domain.numActions();

            stats.actionCount += actionCount;

            DomainUtils.applyAction(domain, action);

            stats.gameLength++;
        }

        return stats;
    }

    /**
     * Packs one level's results into a map. Counts are boxed as Long, and paragraph reads them
     * through Number so that either type works. The per-player arrays are stored as they are.
     */
    private static void addLevel(final List<Map<String, Object>> levels,
                                 final String description,
                                 final int strongWins,
                                 final int draws,
                                 final int count,
                                 final int firstPlayerWins,
                                 final int[] strongWinsByPlayer,
                                 final int[] strongDrawsByPlayer,
                                 final int[] strongLossesByPlayer,
                                 final double length,
                                 final double bf,
                                 final long strongIts)
    {
        System.out.println("Added level " + levels.size());

        final Map<String, Object> stats = new HashMap<String, Object>();

        stats.put(DESCRIPTION, description);
        stats.put(WINS, (long) strongWins);
        stats.put(DRAWS, (long) draws);
        stats.put(COUNT, (long) count);
        stats.put(ITS, strongIts);
        stats.put(FIRST_PLACE_WINS, (long) firstPlayerWins);
        stats.put(SWBP, strongWinsByPlayer);
        stats.put(SDBP, strongDrawsByPlayer);
        stats.put(SLBP, strongLossesByPlayer);
        stats.put(BF, bf);
        stats.put(GAME_LENGTH, length);

        levels.add(stats);
    }

    /**
     * The argument is the full iteration budget for one move, whether the weak or the strong
     * player is searching. The exploration constant comes from config and defaults to the square
     * root of two.
     */
    private Search initSearch(final long weakIts)
    {
        final double exp = JSONUtilities.findDouble(config, "explore",
                Math.sqrt(2));

        final Search search = new UCT();
        final Map<String, Object> params = search.defaults();
        // Iterations, not seconds, are meant to bound each search here.
        params.put("maxSearchSecs", -1.0);
        params.put("maxIterations", weakIts);
        params.put("quietMode", Boolean.TRUE);
        params.put("shortcutMode", Boolean.TRUE);
        params.put("explore", exp);

        search.init(params);

        return search;
    }

    /**
     * Generates a paragraph in HTML.
     *
     * @param report whatever's been written so far, as an HTML string.
     */
    @Override
    public void paragraph(final StringBuilder report)
    {
        // Reads the levels stored by doCalculations; with no levels present the method writes
        // nothing at all.
        final List<Map<String, Object>> levels = (List<Map<String, Object>>)
                config.get(LEVELS);

        if (null == levels) { return; }

        report.append("<div class=\"section\">\n");
        report.append(
                "<h2 id=\"" + getClass().getSimpleName() + "\">UCT Skill Chains</h2>");

        report.append("\n\n<table class=\"compact_report\">");
        report.append("<tr>" +
                "<th>Match</th>" +
                "<th>AI</th>" +
                "<th><em>Strong</em> Wins</th>" +
                "<th>Draws</th>" +
                "<th><em>Strong</em> Losses</th>" +
                "<th>#Games</th>" +
                "<th><em>Strong</em> Score (raw)</th>" +
                "<th><em>Strong</em> Scaled Score (ST)</th>" +
                "<th><em>Strong</em> Normalised Score (Cam)</th>" +
                "<th>p1 Win%</th>" +
                "<th>p1 Draw%</th>" +
                "<th>p1 Loss%</th>" +
                "<th>Game Length</th>" +
                "<th>Branching Factor</th>" +
                "</tr>\n");


        final StringBuilder csv = new StringBuilder();
        csv.append("<h2>UCT Skill Chains -  raw data</h2>");
        csv.append("Strong Its multiplier,Strong Normalised Score,CI (+/-),Game Length,Branching Factor,Strong Wins,Strong Draws," +
                "Strong Losses,p1 Wins,p1 Draws,p1 losses,");
        for (int who = 1; who <= dw.domain().numAgents(); who++) {
            csv.append ("Strong p").append(who).append(" Wins,");
            csv.append ("Strong p").append(who).append(" Draws,");
            csv.append ("Strong p").append(who).append(" Losses,");
        }
        csv.append("#Players");
        csv.append("<br/>\n");

        final ConfidenceIntervals confidence =
                ConfidenceIntervals.fromPct
                        (JSONUtilities.findDouble(config, CONFIDENCE, 95.0));

        for (int lid = 0; lid < levels.size(); lid++)
        {
            final Map<String, Object> stats = levels.get(lid);

            final String description = stats.get(DESCRIPTION).toString();
            final int gamesPlayed = ((Number) stats.get(COUNT)).intValue();
            final int wins = ((Number) stats.get(WINS)).intValue();
            final int draws = ((Number) stats.get(DRAWS)).intValue();
            // Losses are derived as the games that were neither strong wins nor draws.
            final int losses = gamesPlayed - draws - wins;

            final int firstPlayerWins = ((Number) stats.get(FIRST_PLACE_WINS)).intValue();
            // Any game not won by seat 1 and not drawn is counted here, and the table shows it as
            // the p1 Loss% column.
            final int secondPlayerWins = gamesPlayed - firstPlayerWins - draws;

            // Draws score half. For example, 60 wins and 10 draws in 100 games give 0.65.
            final double winScore = (wins + (draws * 0.5)) / gamesPlayed;
            final double drawPct = 100.0 * draws / gamesPlayed;
            final double gameLength = ((Number) stats.get(GAME_LENGTH)).doubleValue();
            final double abf = ((Number) stats.get(BF)).doubleValue();

            // By-agent stats

            final int[] strongWinsByPlayer = (int[]) stats.get(SWBP);
            final int[] strongLossesByPlayer = (int[]) stats.get(SLBP);
            final int[] strongDrawsByPlayer = (int[]) stats.get(SDBP);

            final int strongIts = ((Number) stats.get(ITS)).intValue();

            final int firstPlayerLosses = gamesPlayed - firstPlayerWins - draws;

            final int numAgents = dw.initialState().numAgents();

            final BayesianStats bs = new BayesianStats(winScore, gamesPlayed);
            final double ci = bs.range(confidence);
            // Weights each loss by one over the number of opponents. With three agents, 40 wins,
            // 10 draws and 50 losses give 45 / (40 + 10 + 25) = 0.6; with two agents it equals
            // winScore.
            final double camScore = (wins + (draws * 0.5)) /
                    (wins + draws + losses / (numAgents - 1.0));

            // The sample size here divides losses by opponents using integer arithmetic, so with
            // three agents 51 losses count as 25.
            final BayesianStats camBS = new BayesianStats(camScore, wins + draws + losses / (numAgents - 1));
            final double camCI = camBS.range(confidence);

            // Rescales so that an even share of the wins maps to 0.5. For example, with four
            // agents a raw 0.25 becomes 0.5, and with two agents the score is unchanged.
            final double normalisedScore = winScore * numAgents / 2.0;

            final BayesianStats normBS = new BayesianStats(winScore, gamesPlayed);
            // The interval is scaled by the same factor as the score it belongs to.
            final double normCI = normBS.range(confidence) * numAgents / 2.0;

            report.append("<tr>");
            report.append("<td>" + lid + "</td>");
            report.append("<td>" + description + "</td>");

            // Each count cell adds a per-seat breakdown in seat order, for example "55 (30/25)".
            report.append("<td>" + wins + " (");
            for (int who = 1; who <= dw.domain().numAgents(); who++)
            {
                if (who > 1) {
                    report.append("/");
                }
                report.append(strongWinsByPlayer[who - 1]);
            }
            report.append(")" + "</td>");

            report.append("<td>" + draws + " (");
            for (int who = 1; who <= dw.domain().numAgents(); who++)
            {
                if (who > 1) {
                    report.append("/");
                }
                report.append(strongDrawsByPlayer[who - 1]);
            }
            report.append(")" + "</td>");

            report.append("<td>" + losses + " (");
            for (int who = 1; who <= dw.domain().numAgents(); who++)
            {
                if (who > 1) {
                    report.append("/");
                }
                report.append(strongLossesByPlayer[who - 1]);
            }
            report.append(")" + "</td>");


            report.append("<td>" + gamesPlayed + "</td>");
            // Each score is printed followed by a plus-minus sign and its confidence half-width.
            report.append("<td>" + TWO_DP.format(winScore) + "\u00b1" + TWO_DP.format(ci) + "</td>");
            report.append("<td>" + TWO_DP.format(normalisedScore) + "\u00b1" + TWO_DP.format(normCI) + "</td>");
            report.append("<td>" + TWO_DP.format(camScore) + "\u00b1" + TWO_DP.format(camCI) + "</td>");
            report.append("<td>" + TWO_DP.format(100.0 * firstPlayerWins / gamesPlayed) + "</td>");
            report.append("<td>" + TWO_DP.format(drawPct) + "</td>");
            report.append("<td>" + TWO_DP.format(100.0 * secondPlayerWins / gamesPlayed) + "</td>");
            report.append("<td>" + TWO_DP.format(gameLength) + "</td>");
            report.append("<td>" + TWO_DP.format(abf) + "</td>");
            report.append("</tr>\n");

            // CSV should contain the "real" data, not percentages

            csv.append("{");
            // Each CSV row is wrapped in braces and ends with the player count; the iteration
            // multiplier is shown as at least 1.
            csv.append(Math.max(1, strongIts)).append(",");
            // A NaN score or interval, which arises when the weighted denominator is zero, is
            // written as 0.
            csv.append(Double.isNaN(camScore) ? "0" : FOUR_DP.format(camScore)).append(",");
            csv.append(Double.isNaN(camCI) ? "0" : FOUR_DP.format(camCI)).append(",");
            csv.append(TWO_DP.format(gameLength)).append(",");
            csv.append(TWO_DP.format(abf)).append(",");

            csv.append(wins).append(",");
            csv.append(draws).append(",");
            csv.append(losses).append(",");

            csv.append(firstPlayerWins).append(",");
            csv.append(draws).append(",");
            csv.append(firstPlayerLosses).append(",");

            for (int who = 1; who <= dw.domain().numAgents(); who++)
            {
                csv.append(strongWinsByPlayer[who - 1]).append(",");
                csv.append(strongDrawsByPlayer[who - 1]).append(",");
                csv.append(strongLossesByPlayer[who - 1]).append(",");
            }

            csv.append(dw.domain().numAgents());

            csv.append("},<br/>\n");
        }

        report.append("</table>\n\n");

        report.append("<code>\n");
        report.append(csv);
        report.append("</code>\n");

        report.append("</div>\n\n");
    }

    /**
     * @return the default parameters for this statistic, in a Map<String,
     *         Object>. If none are required, return an empty Map, not null.
     */
    @Override
    public Map<String, Object> params()
    {
        // Defaults: one hour, 100 games per level, exploration √2, 95% confidence, and a first
        // level of 1 vs 2 iterations per action.
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put(TEST_DURATION, (double) RECOMMENDED_TEST_DURATION);
        params.put(MAX_GAMES_PER_LEVEL, 100L);
        params.put("explore", Math.sqrt(2));
        params.put(CONFIDENCE, 95.0);
        params.put(START_ITS, 2L);

        return params;
    }

    /**
     * Generates an HTML link to this graph in the table of contents.
     *
     * @param sb the StringBuilder on which the report is being built.
     */
    @Override
    public void htmlTableOfContents(final StringBuilder sb)
    {
        // A table-of-contents link is added only when at least two levels were recorded.
        final List<Map<String, Object>> levels = (List<Map<String, Object>>)
                config.get(LEVELS);

        if (levels.size() < 2)
        {
            return;
        }

        sb.append("<li><a href=\"#" + this.getClass().getSimpleName() + "\">" +
                REPORT_NAME + "</a></li>\n");
    }

    /**
     * @return any summary results, for use in an overall table.
     */
    @Override
    protected List<String> results()
    {
        final List<Map<String, Object>> levels = (List<Map<String, Object>>)
                config.get(LEVELS);

        final List<String> results = new ArrayList<String>();

        // Reports the number of levels, or "Not found" when there were fewer than two.
        results.add(levels.size() <= 1 ? "Not found" : Integer.toString(levels.size()));

        return results;
    }

    /**
     * @return any table headings, for use in an overall table.
     */
    @Override
    protected List<String> headers()
    {
        final List<String> headers = new ArrayList<String>();
        headers.add(REPORT_NAME);

        return headers;
    }

    @Override
    public void setParams(final Map<String, Object> params)
    {
        // Merges into config, so each given key replaces the existing value and all other keys are
        // kept.
        config.putAll(params);
    }

    /**
     * @return whether this report backs onto a statistic that in turn needs to
     *         be updated.
     */
    @Override
    protected boolean updateRequired()
    {
        // Always asks for the statistic to be recalculated.
        return true;
    }

    @Override
    public boolean isGameConsumer()
    {
        // Reports that this statistic does not consume games.
        return false;
    }
}
