/*
 * Tunes one number by playing many games between candidate values and writing an HTML report. Each
 * public entry point builds the candidate list, finds a reference value when one is wanted, and
 * wraps game play in a Match. It then hands both to run, which schedules the pairings and plays
 * each on both seats. Results build up in one Record per candidate, holding win, draw and loss
 * counts and a running Elo. report turns the records into the table and the verdict on the best
 * candidate. Games that throw are counted as errors and left out of every record.
 */
package aiai.analysis;

import aiai.analysis.utility.Formatting;
import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.statistics.BayesianStats;
import aiai.core.statistics.ConfidenceIntervals;
import aiai.core.statistics.ELO;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.utility.random.FastRandom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.AlphaBeta;
import search.Search;
import search.WorkerListener;

/**
 * Tunes one number by playing games: a heuristic weight of the game (both sides alpha-beta, each
 * with its own weights), or a parameter of a search (each side its own setting). Candidates play
 * either every other candidate (round robin) or the current value (vs reference), on both seats,
 * and the report gives each candidate's score with its confidence interval and an Elo rating.
 */
public final class Tuner
{
    /**
     * Used both for the interval column of the report and for deciding whether the best candidate
     * clearly beats the reference.
     */
    private static final ConfidenceIntervals CONFIDENCE = ConfidenceIntervals.Z95;
    private static final String HEURISTICS = "heuristics";

    private Tuner()
    {
        // Static helpers only.
    }

    /**
     * Plays one game between two candidates and returns the result for the first: +1, 0 or -1.
     */
    private interface Match
    {
        /**
         * a indexes the candidate list and b does too, except that b is -1 when the opponent is
         * the reference value; aFirst puts a in seat 1, and the result is the game's mcScore from
         * a's seat.
         */
        int play(int a, int b, boolean aFirst) throws Exception;
    }

    /**
     * The record of one candidate.
     */
    private static final class Record
    {
        final String label;
        int wins, draws, losses;
        /**
         * Updated after every game in both modes, but the report shows it only for a round robin.
         */
        int elo = ELO.START_ELO;

        Record(String label)
        {
            this.label = label;
        }

        int games()
        {
            return wins + draws + losses;
        }

        double score()
        {
            // With no games, for example when all of them failed, the score is 0.5. Example: 3
            // wins, 2 draws and 1 loss give (3 + 1) / 6 = 0.667.
            return games() == 0 ? 0.5 : (wins + 0.5 * draws) / games();
        }

        void add(int result)
        {
            // Only the sign of the result matters, so the opponent's record can be given the
            // negated result.
            if (result > 0)
                wins++;
            else if (result < 0)
                losses++;
            else
                draws++;
        }
    }

    public static String tuneHeuristicRoundRobin(WorkerListener listener, DomainWrapper dw, String key, int low, int high, int step,
        int trials, double thinkTime, int depth) throws Exception
    {
        List<Number> values = heuristicValues(low, high, step);
        return run(listener, "Tuning heuristic " + key + " of " + dw.domain().name() + " (round robin)", key, values, null, trials,
            heuristicMatch(dw, key, values, null, thinkTime, depth), searchNote(thinkTime, depth));
    }

    public static String tuneHeuristicsVsReference(WorkerListener listener, DomainWrapper dw, String key, int low, int high, int step,
        int trials, double thinkTime, int depth) throws Exception
    {
        List<Number> values = heuristicValues(low, high, step);
        // The reference is the weight currently in the game's configuration; this throws if there
        // is none.
        Number reference = currentHeuristic(dw, key);
        return run(listener, "Tuning heuristic " + key + " of " + dw.domain().name() + " (vs reference " + reference + ")", key, values,
            reference, trials, heuristicMatch(dw, key, values, reference, thinkTime, depth), searchNote(thinkTime, depth));
    }

    public static String tuneSearchParameterRoundRobin(WorkerListener listener, DomainWrapper dw, String searchClass,
        Map<String, Object> sParams, String param, Number low, Number high, int trials, int numSteps) throws Exception
    {
        List<Number> values = parameterValues(low, high, numSteps);
        return run(listener, "Tuning " + param + " of " + shortName(searchClass) + " on " + dw.domain().name() + " (round robin)", param,
            values, null, trials, searchMatch(dw, searchClass, sParams, param, values, null), settingsNote(sParams));
    }

    public static String tuneSearchParameterVsReference(WorkerListener listener, DomainWrapper dw, String searchClass,
        Map<String, Object> sParams, String param, Number low, Number high, int trials, int numSteps) throws Exception
    {
        List<Number> values = parameterValues(low, high, numSteps);
        // A value given in sParams takes precedence over the search's default.
        Number reference = referenceParameter(searchClass, sParams, param);
        return run(listener, "Tuning " + param + " of " + shortName(searchClass) + " on " + dw.domain().name() + " (vs reference "
            + reference + ")", param, values, reference, trials, searchMatch(dw, searchClass, sParams, param, values, reference),
            settingsNote(sParams));
    }

    // ---------------------------------------------------------------------------------------------

    static List<Number> heuristicValues(int low, int high, int step)
    {
        List<Number> values = new ArrayList<>();
        // The step is at least 1, so the loop always ends. Example: low 0, high 10, step 3 gives
        // 0, 3, 6, 9; high is included only when it falls on a step.
        int s = Math.max(1, step);
        for (int v = low; v <= high; v += s)
            values.add(v);
        // low above high would leave the list empty, so low is tried alone.
        if (values.isEmpty())
            values.add(low);
        return values;
    }

    /**
     * @return numSteps+1 values evenly spread from low to high, whole numbers if both ends are
     */
    static List<Number> parameterValues(Number low, Number high, int numSteps)
    {
        List<Number> values = new ArrayList<>();
        int n = Math.max(1, numSteps);
        // If either end is a Double or Float, every value is fractional.
        boolean whole = !(low instanceof Double || low instanceof Float || high instanceof Double || high instanceof Float);
        for (int i = 0; i <= n; i++)
        {
            // Example with Integer ends 1 and 2 and numSteps 4: v runs 1, 1.25, 1.5, 1.75, 2,
            // which round to 1, 1, 2, 2, 2, so only [1, 2] survive the duplicate check and fewer
            // than numSteps + 1 values can result.
            double v = low.doubleValue() + i * (high.doubleValue() - low.doubleValue()) / n;
            // Fractional values are rounded to six decimal places, so values that differ only by
            // floating point error compare equal in the duplicate check below.
            Number value = whole ? (Number) (int) Math.round(v) : (Number) (Math.round(v * 1e6) / 1e6);
            if (!values.contains(value))
                values.add(value);
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static Number currentHeuristic(DomainWrapper dw, String key)
    {
        Object h = dw.domConfig().get(HEURISTICS);
        if (h instanceof Map && ((Map<String, Object>) h).get(key) instanceof Number)
            return (Number) ((Map<String, Object>) h).get(key);
        throw new IllegalArgumentException("No heuristic " + key + " in " + dw.domain().name());
    }

    private static Number referenceParameter(String searchClass, Map<String, Object> sParams, String param) throws Exception
    {
        Object v = sParams.get(param);
        // When sParams lacks the parameter, a new instance with only its defaults supplies it; the
        // -1 budgets add no iteration or time settings.
        if (!(v instanceof Number))
            v = SearchUtils.getInstance(searchClass, -1, -1, null).defaults().get(param);
        if (!(v instanceof Number))
            throw new IllegalArgumentException(shortName(searchClass) + " has no numeric parameter " + param);
        return (Number) v;
    }

    /**
     * @return a fresh game with the heuristic set to the value
     */
    @SuppressWarnings("unchecked")
    static Domain heuristicDomain(DomainWrapper dw, String key, Number value, long seed)
    {
        // The candidate value is written into the map returned by JSONUtilities.deepCopy, not into
        // dw.domConfig() directly.
        Map<String, Object> config = JSONUtilities.deepCopy(dw.domConfig());
        Object h = config.get(HEURISTICS);
        if (!(h instanceof Map))
            throw new IllegalArgumentException("No heuristics in " + dw.domain().name());
        ((Map<String, Object>) h).put(key, value.intValue());
        return dw.newInstance(seed, config);
    }

    private static Match heuristicMatch(DomainWrapper dw, String key, List<Number> values, Number reference, double thinkTime, int depth)
    {
        return (a, b, aFirst) ->
        {
            Number va = values.get(a);
            Number vb = b < 0 ? reference : values.get(b);
            // Both instances use one seed, so both sides start from the same position.
            long seed = FastRandom.seed();
            Domain da = heuristicDomain(dw, key, va, seed);
            Domain db = heuristicDomain(dw, key, vb, seed);
            // One AlphaBeta serves both seats; the two sides differ only in the weights their own
            // domain instance carries.
            AlphaBeta search = new AlphaBeta();
            search.initForAnalysis(depth, thinkTime);
            // Each seat plays on its own instance, so each side searches with its own weights.
            Play.PlayStats stats = aFirst ? Play.play(search, 0, da, db) : Play.play(search, 0, db, da);
            Domain end = aFirst ? da : db;
            // run catches this and counts it as a failed game, not a draw.
            if (stats.domFatalError || !end.isTerminal())
                throw new IllegalStateException("Game did not finish");
            return end.mcScore(aFirst ? 1 : 2);
        };
    }

    private static Match searchMatch(DomainWrapper dw, String searchClass, Map<String, Object> sParams, String param, List<Number> values,
        Number reference)
    {
        return (a, b, aFirst) ->
        {
            // New searches are built for every game, so nothing learned in one game carries into
            // the next.
            Search sa = parameterSearch(searchClass, sParams, param, values.get(a));
            Search sb = parameterSearch(searchClass, sParams, param, b < 0 ? reference : values.get(b));
            Domain dom = dw.newInstance(FastRandom.seed());
            Play.PlayStats stats = Play.playNoLogging(null, 0, null, new Domain[] { dom }, aFirst ? new Search[] { sa, sb }
                : new Search[] { sb, sa }, false);
            // A fatal error on either side, or an unfinished game, throws and is counted as a
            // failed game in run.
            if (stats.domFatalError || stats.aiFatalError[0] || stats.aiFatalError[1] || !dom.isTerminal())
                throw new IllegalStateException("Game did not finish");
            return dom.mcScore(aFirst ? 1 : 2);
        };
    }

    private static Search parameterSearch(String searchClass, Map<String, Object> sParams, String param, Number value) throws Exception
    {
        Map<String, Object> config = new HashMap<>(sParams);
        config.put(param, value);
        config.put("quietMode", Boolean.TRUE);
        return SearchUtils.getInstance(searchClass, -1, -1, config);
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Plays the schedule and writes the report.
     * @param reference the value every candidate plays against, or null for a round robin
     */
    private static String run(WorkerListener listener, String title, String name, List<Number> values, Number reference, int trials,
        Match match, String note)
    {
        int n = values.size();
        // Fewer than one trial still plays one round.
        int rounds = Math.max(1, trials);
        List<Record> records = new ArrayList<>();
        for (Number v : values)
            records.add(new Record(String.valueOf(v)));
        Record ref = reference == null ? null : new Record(String.valueOf(reference));

        // Every pairing, on both seats, trials times over.
        List<int[]> pairings = new ArrayList<>();
        for (int t = 0; t < rounds; t++)
        {
            for (int a = 0; a < n; a++)
            {
                // Against a reference, each candidate gets one pairing per round, with -1 standing
                // for the reference.
                if (reference != null)
                {
                    pairings.add(new int[] { a, -1 });
                    continue;
                }
                // A round robin has n(n-1)/2 pairings per round. Example: 4 candidates and 2
                // trials give 12 pairings and 24 games.
                for (int b = a + 1; b < n; b++)
                    pairings.add(new int[] { a, b });
            }
        }
        // Each pairing is played twice, once with each side in seat 1.
        listener.startWork(2 * pairings.size());
        int played = 0;
        int errors = 0;
        for (int[] p : pairings)
        {
            for (boolean aFirst : new boolean[] { true, false })
            {
                // This leaves only the seat loop, but every later pairing breaks straight away, so
                // no more games are played and the partial results are still reported.
                if (listener.isStopRequested())
                    break;
                Record ra = records.get(p[0]);
                // In the reference mode one shared Record collects the reference's side of every
                // game.
                Record rb = p[1] < 0 ? ref : records.get(p[1]);
                listener.reportProgress(name + ": " + ra.label + " vs " + rb.label + " (" + (played + 1) + "/" + 2 * pairings.size() + ")");
                try
                {
                    int result = match.play(p[0], p[1], aFirst);
                    ra.add(result);
                    rb.add(-result);
                    // (result + 1) / 2 maps +1, 0 and -1 to 1, 0.5 and 0. The same delta is added
                    // to one side and taken from the other, so the total Elo stays fixed, while
                    // each rating depends on the order in which games were played.
                    int delta = ELO.delta(ra.elo, rb.elo, (result + 1) / 2.0);
                    ra.elo += delta;
                    rb.elo -= delta;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    errors++;
                }
                listener.reportProgress(++played);
            }
        }
        listener.endWork(title + " complete");
        return report(title, name, records, ref, errors, note);
    }

    private static String report(String title, String name, List<Record> records, Record ref, int errors, String note)
    {
        int best = 0;
        for (int i = 1; i < records.size(); i++)
        {
            // The comparison is strict, so among equal scores the earlier, lower value stays best.
            if (records.get(i).score() > records.get(best).score())
                best = i;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head>").append(Formatting.styleSheet()).append("</head><body>\n");
        sb.append("<h2>").append(title).append("</h2>\n");
        sb.append("<p class=\"description\">").append(note).append("</p>\n");
        sb.append("<table class=\"compact_report\">\n<tr><th>").append(name).append("</th><th>Games</th><th>Won</th><th>Drawn</th>")
            .append("<th>Lost</th><th>Score</th><th>").append(CONFIDENCE.description).append("</th><th>")
            .append(ref == null ? "Elo" : "Elo vs reference").append("</th></tr>\n");
        for (int i = 0; i < records.size(); i++)
        {
            Record r = records.get(i);
            BayesianStats bs = new BayesianStats(r.score(), r.games());
            sb.append(i == best ? "<tr style=\"font-weight:bold\">" : "<tr>");
            sb.append("<td>").append(r.label).append("</td>");
            sb.append("<td>").append(r.games()).append("</td>");
            sb.append("<td>").append(r.wins).append("</td>");
            sb.append("<td>").append(r.draws).append("</td>");
            sb.append("<td>").append(r.losses).append("</td>");
            sb.append("<td>").append(Definitions.twodp.format(100 * r.score())).append("%</td>");
            sb.append("<td>").append(Definitions.twodp.format(100 * bs.lowerBound(CONFIDENCE))).append("% - ")
                .append(Definitions.twodp.format(100 * bs.upperBound(CONFIDENCE))).append("%</td>");
            // Against a reference the column comes from the score, not the running Elo. Example:
            // 0.75 gives 400 log10(3), about 191, shown as +191.
            sb.append("<td>").append(ref == null ? Integer.toString(r.elo) : signed(eloDifference(r.score()))).append("</td>");
            sb.append("</tr>\n");
        }
        sb.append("</table>\n");
        if (ref != null)
            sb.append("<p>Reference ").append(name).append(" = ").append(ref.label).append(".</p>\n");
        Record b = records.get(best);
        BayesianStats bs = new BayesianStats(b.score(), b.games());
        // Only the reference mode can report a clear win; this needs the lower bound of the best
        // score's interval to exceed an even score.
        boolean clear = ref != null && bs.lowerBound(CONFIDENCE) > 0.5;
        sb.append("<p>Best: ").append(name).append(" = ").append(b.label);
        if (ref != null)
            sb.append(clear ? ", better than the reference at " : ", not clearly better than the reference at ").append(CONFIDENCE.description);
        sb.append(".</p>\n");
        if (errors > 0)
            sb.append("<p class=\"warning\">").append(errors).append(" games failed and are not counted.</p>\n");
        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * @return the Elo difference that gives the expected score: 400 log10(s/(1-s)), capped at
     *         +/-1200 for a perfect or zero score
     */
    static int eloDifference(double score)
    {
        // log10 of s/(1-s) is unbounded at 0 and 1, hence the fixed caps.
        if (score >= 1.0)
            return 1200;
        if (score <= 0.0)
            return -1200;
        return (int) Math.round(400 * Math.log10(score / (1 - score)));
    }

    private static String signed(int v)
    {
        return v > 0 ? "+" + v : Integer.toString(v);
    }

    private static String searchNote(double thinkTime, int depth)
    {
        return "Alpha-beta for both sides, " + (depth > 0 ? "depth " + depth : "no depth limit") + ", "
            + (thinkTime > 0 ? thinkTime + "s per move" : "no time limit") + ".";
    }

    private static String settingsNote(Map<String, Object> sParams)
    {
        List<String> limits = new ArrayList<>();
        Object secs = sParams.get("maxSearchSecs");
        Object its = sParams.get("maxIterations");
        // Only positive budgets are listed, since zero or negative values mean no limit.
        if (secs instanceof Number && ((Number) secs).doubleValue() > 0)
            limits.add(secs + "s per move");
        if (its instanceof Number && ((Number) its).intValue() > 0)
            limits.add(its + " iterations per move");
        return "Search settings: " + (limits.isEmpty() ? "the search's defaults" : String.join(", ", limits)) + ".";
    }

    private static String shortName(String className)
    {
        int dot = className.lastIndexOf('.');
        // Example: "search.UCT" gives "UCT"; a name without a dot is returned unchanged.
        return dot < 0 ? className : className.substring(dot + 1);
    }
}
