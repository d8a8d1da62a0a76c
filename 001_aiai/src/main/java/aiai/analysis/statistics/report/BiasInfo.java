/*
 * Reports each player's win rate and the overall mix of outcomes for the parent report's logged
 * games. doCalculations walks every logline's Fields.Result array, sums each player's result
 * values and puts each game into one outcome class, then caches these totals in config. paragraph
 * and results read only that cache, so they rely on a prior calculation or a loaded config.
 * updateRequired asks for a recount when the cache is absent or more games have been logged since.
 * Each win percentage counts a draw as half a win and carries a 95% Bayesian range.
 */
package aiai.analysis.statistics.report;

import aiai.core.Definitions;
import aiai.core.domain.DomainWrapper;
import aiai.core.logging.Fields;
import aiai.core.statistics.BayesianStats;
import aiai.core.statistics.ConfidenceIntervals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.WorkerListener;

public class BiasInfo extends BaseGameStat
{
    /**
     * Config keys under which doCalculations caches the outcome totals; each player's summed score
     * is stored under a separate key built by playerKey.
     */
    private static final String RECORD_COUNT     = "recordCount";

    private static final String TIE_COUNT        = "tieCount";

    private static final String DRAW_COUNT       = "drawCount";

    private static final String FAIL_COUNT       = "failCount";

    private static final String UNCLASSIFIABLE_COUNT  = "unclassifiableCount";

    private static final String DECISIVE_COUNT  = "decisiveCount";

    
    public BiasInfo(DomainWrapper dw, GameReport parent) throws Exception
    {
        super(dw, parent);
    }

    @Override
    public Map<String, Object> params()
    {
        return new HashMap<>();
    }
    
    @Override
    public void setParams(Map<String, Object> params)
    {
        
    }

    @Override
    public void htmlTableOfContents(StringBuilder sb)
    {
        sb.append("<li><a href=\"#").append(this.getClass().getSimpleName()).append("\">Win % By Player (Bias)</a></li>\n");      
    }
    
    @Override
    public void paragraph(StringBuilder report)
    {
        report.append("<div class=\"section\">\n");
        report.append("<h2 id=\"").append(this.getClass().getSimpleName()).append("\">Win % By Player (Bias)</h2>\n");

        // Each cast and intValue call throws a NullPointerException if its key is absent, so all
        // six totals must already be in config.
        int    count            = ((Number) config.get(RECORD_COUNT)).intValue();
        int    ties             = ((Number) config.get(TIE_COUNT)).intValue();
        int    draws            = ((Number) config.get(DRAW_COUNT)).intValue();
        int    fails            = ((Number) config.get(FAIL_COUNT)).intValue();
        int    unclassifiable   = ((Number) config.get(UNCLASSIFIABLE_COUNT)).intValue();
        int    decisive         = ((Number) config.get(DECISIVE_COUNT)).intValue();
       
        
        report.append("<table class = \"compact_report\">\n");
        // Players are numbered from 1, matching their index in the Fields.Result arrays.
        for (int who = 1; who <= dw.domain().numAgents(); ++who)
        {
            String key = playerKey(who);
            String winPctWithRange = winPctWithRange(count, who);

            report.append("<tr>");
            report.append("<th>").append(key + " win %").append("</th>");
            report.append("<td>").append(winPctWithRange).append("</td>");
            report.append("<td class=\"footnote\">").append("Includes draws = 50%").append("</td>");
            report.append("</tr>\n");
        }
        
        // Tie, fail and unclassifiable rows appear only when nonzero, while the draw and decisive
        // rows always appear. Every rate divides by the same total game count, and each game falls
        // into exactly one class, so the shown outcome rates add up to 100.
        if (ties > 0)
            addRow(report, (100.0 * ties) / count,
                    "Tie %", "Percentage of games where all players win.");

        addRow(report, (100.0 * draws) / count,
                "Draw %", "Percentage of games where all players draw.");
  
        if (fails > 0)
            addRow(report, (100.0 * fails) / count,
                    "Fail %", "Percentage of games where all players lose.");
        
        if (unclassifiable > 0)
            addRow(report, (100.0 * unclassifiable) / count,
                "Unclassifiable %", "Percentage of games without a clear result.");
        addRow(report, (100.0 * decisive) / count,
                        "Decisive %", "Percentage of games with a single winner.");
        
        report.append("<tr><th>Samples</th><td>").append(count).append("</td><td class=\"footnote\">Quantity of logged games played</td></tr>\n");
        
        report.append("</table>\n");
        
        report.append("<p class=\"footnote\">Note: that win/loss statistics may vary depending on thinking time (horizon effect, etc.), bad heuristics, bugs, and other factors, so should be taken with a pinch of salt. (Given perfect play, any game of pure skill will always end in the same result.)</p>\n");
        report.append("<p class=\"footnote\">Note: Ai Ai differentiates between states where all players draw or win or lose; this is mostly to support cooperative games.</p>\n");

        report.append("</div>\n\n");

    }

    /**
     * Appends one three-cell row with the value formatted by Definitions.twodp; no newline
     * follows, unlike the per-player rows.
     */
    private static void addRow(StringBuilder report, double val, String title, String footnote)
    {
        report.append("<tr>");
        report.append("<th>").append(title).append("</th>");
        report.append("<td>").append(Definitions.twodp.format(val)).append("</td>");
        report.append("<td class=\"footnote\">").append(footnote).append("</td>");
        report.append("</tr>");
    }

    
    /**
     * Returns one win-percentage string per player in the same order as headers(), so the two
     * lists line up column by column.
     */
    @Override
    protected List<String> results()
    {
        int count            = ((Number) config.get(RECORD_COUNT)).intValue();

        List<String> results = new ArrayList<>();
        for (int who = 1; who <= dw.domain().numAgents(); ++who)
        {
            String winPctWithRange = winPctWithRange(count, who);
            results.add(winPctWithRange);
        }

        return results;
    }

    /**
     * With result codes 1, 0 and -1 the stored sum is wins minus losses, so (val + count) / 2
     * equals wins plus half the draws. Example: 10 games with 6 wins, 2 draws and 2 losses give
     * val = 4 and normalised = 14 * 0.5 / 10 = 0.7, shown as 70.00 plus or minus the 95% range
     * that BayesianStats gives for that proportion and sample size.
     */
    private String winPctWithRange(int count, int who)
    {
        String key = playerKey(who);
        int    val = ((Number) config.get(key)).intValue();
        double normalised   = (val + count) * 0.5 / count;   // Include draws.
        BayesianStats stats = new BayesianStats(normalised, count);
        double       pct    = 100.0 * normalised;
        double       range  = 100.0 * stats.range(ConfidenceIntervals.Z95);
        String       winPctWithRange = Definitions.twodp.format(pct)
                                        + "±" + Definitions.twodp.format(range);
        
        return winPctWithRange;
    }

    /**
     * Labels such as "1: " followed by the player's name serve both as the config key for that
     * player's summed score and as the row and column label, and the leading number keeps them
     * distinct.
     */
    private String playerKey(int who)
    {
        return ""+who+": "+dw.domain().getPlayerName(who);
    }

    @Override
    protected List<String> headers()
    {
        List<String> headers = new ArrayList<>();
        
        for (int who = 1; who <= dw.domain().numAgents(); ++who)
        {
            String key = playerKey(who);
            headers.add(key + " win %");
        }

        return headers;
    }

    @Override
    protected void doCalculations(WorkerListener listener)
    {
        int numPlayers = dw.domain().numAgents(); 
        // Sized numPlayers+1 so players index from 1; slot 0 is never used.
        int scores[]   = new int[numPlayers+1];
        int ties = 0;
        int draws = 0;
        int fails = 0;
        int unclassifiable = 0;
        int decisive = 0;

        listener.startWork(parent.getLoglines().size());
        int count = 0;
        for (Map<Fields, Object> gameInfo : parent.getLoglines())
        {
            int result[] = (int[]) gameInfo.get(Fields.Result);
            int winners=0, drawers=0, losers=0;
            
            // Both bounds guard against result arrays that are shorter or longer than the player
            // count, and index 0 is skipped as it is in scores.
            for (int who = 1; who < result.length && who < scores.length; ++who)
            {
                scores[who] += result[who];
                // Result values: 1 = win, 0 = draw, -1 = loss.
                switch(result[who])
                {
                    case 1:
                        winners++;
                        break;
                    case 0:
                        drawers++;
                        break;
                    case -1:
                        losers++;
                    default:
                        break;
                }
            }
            // The classes are tested in this order, so each game lands in exactly one. Example
            // with three players: results 1,-1,-1 count as decisive, 1,1,-1 as unclassifiable and
            // 0,0,0 as a draw. A mix of draws and losses with no winner is also unclassifiable.
            if (winners == numPlayers)
                ties++;
            else        
            if (drawers == numPlayers)
                draws++;
            else
            if (losers == numPlayers)
                fails++;
            else
            if (winners == 1)
                decisive++;
            else
                unclassifiable++;
            
            count++;
            listener.reportProgress(count);
        }

        // The stored record count is the logline count, which equals count at this point;
        // updateRequired compares later logline counts against it.
        config.put(RECORD_COUNT, parent.getLoglines().size());
        config.put(TIE_COUNT, ties);
        config.put(DRAW_COUNT, draws);
        config.put(FAIL_COUNT, fails);
        config.put(UNCLASSIFIABLE_COUNT, unclassifiable);
        config.put(DECISIVE_COUNT, decisive);

        
        for (int who = 1; who <= numPlayers; ++who)
        {
            String key = playerKey(who);
            config.put(key, scores[who]);
        }

        listener.endWork("Bias analysis complete.");
        
    }

    @Override
    protected boolean updateRequired()
    {
        // No cached count means no calculation has run yet.
        if (!config.containsKey(RECORD_COUNT))
            return true;

        int oldCount = ((Number) config.get(RECORD_COUNT)).intValue();
        
        // Only growth in the log triggers a recount; a shorter log keeps the cached totals.
        if (oldCount < parent.getLoglines().size())
            return true;
        
        return false;
    }

    @Override
    public boolean isGameConsumer()
    {
        return true;
    }
}
