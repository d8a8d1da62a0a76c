/*
 * Measures how a search that plays out its principal variation fares against single-move play.
 * Over n games, s1 makes one move per turn, while s2 applies moves from its reported PV for as
 * long as the turn stays with its side. s1 alternates between moving as player 1 and as player 2.
 * Results are summarised as an HTML table with a Bayesian win ratio and its 95% range.
 */
package aiai.analysis;

import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.statistics.BayesianStats;
import aiai.core.statistics.ConfidenceIntervals;
import aiai.core.utility.FileUtils;

import search.Search;
import search.WorkerListener;

public final class PvDoubleMoveTest
{
    private PvDoubleMoveTest()
    {
        // As this is a utility class, prevent instantiation.
    }

    /**
     * n must be positive, since it divides the totals. After each game, progress is reported as
     * integer percentages of s1 wins, draws and s2 wins.
     */
    public final static String test(DomainWrapper dw, Search s1, Search s2, WorkerListener listener, int n) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        int p1wins = 0;
        int draws = 0;
        int length = 0;
        listener.startWork(n);
        int firstOrSecond = 1;
        for (int i = 0; i < n; i++)
        {
            // Both searches are reset to their default settings before each game.
            s1.init(s1.defaults());
            s2.init(s2.defaults());
            Domain dom1 = dw.initialState().deepCopy();
            while (!dom1.isTerminal())
            {
                // firstOrSecond is s1's player number, and XOR with 3 swaps 1 and 2 to give s2's
                // side.
                if (dom1.getOwner() == firstOrSecond)
                {
                    String best = s1.search(null, dom1, null);
                    DomainUtils.applyAction(dom1, best);
                    System.out.println("Srch<-" + best + " for " + firstOrSecond);
                }
                else
                {
                    String best = s2.search(null, dom1, null);
                    int[] pv = (int[])s2.stats().get("PV");
                    // The PV loop stops once the game ends or the turn passes back to s1, so under
                    // strict alternation only the first PV move is played. Further PV moves apply
                    // only where the same side moves again.
                    if (pv != null && pv.length > 1)
                    {
                        // Play the principal variation until the turn passes back.
                        for (int mi = 0; mi < pv.length && !dom1.isTerminal() && dom1.getOwner() != firstOrSecond; mi++)
                        {
                            dom1.applyNthAction(pv[mi]);
                            System.out.println("Srch<-pv[" + mi + "] for " + (firstOrSecond ^ 3));
                        }
                    }
                    else
                    {
                        // With no PV or a one-move PV, s2's returned notation is played instead.
                        DomainUtils.applyAction(dom1, best);
                        System.out.println("Srch<-" + best + " for " + (firstOrSecond ^ 3));
                    }
                }
            }
            length += dom1.historyCount();
            // An mcScore of 1 from s1's side counts as an s1 win and 0 as a draw; any other score
            // counts as an s2 win.
            if (dom1.mcScore(firstOrSecond) == 1) p1wins++;
            if (dom1.mcScore(firstOrSecond) == 0) draws++;
            listener.reportProgress(i);
            listener.reportProgress("Normal:" + (100*p1wins/(i+1)) + "%" +
                    "-Draws:" + (100*draws/(i+1)) + "%" +
                    "-PV:" + (100*(i+1 - p1wins - draws)/(i+1)) + "%");
            firstOrSecond ^= 3;
        }
        // Draws count half: 10 games with 6 wins and 2 draws give (12 + 2) / 20 = 0.7.
        BayesianStats bs = new BayesianStats((2 * p1wins + draws) / (2.0 * n), n);

        sb.append("<HTML><BODY>");
        sb.append("<H1>Bias Calculator</H1>");
        sb.append("<P>").append(s1.toString()).append("(std) vs ").append(s2.toString()).append("(PV)</P>");
        sb.append("<P>").append(FileUtils.relativeFilename(dw.getFileName())).append(" - ").append(dw.domain().name()).append("</P>");
        sb.append("<TABLE>");
        sb.append("<TR><TH>Search 1 (std) Wins</TH><TD>").append(p1wins).append("</TD></TR>");
        sb.append("<TR><TH>Search 2 (pv) Wins</TH><TD>").append(n - draws - p1wins).append("</TD></TR>");
        sb.append("<TR><TH>Draws</TH><TD>").append(draws).append("</TD></TR>");
        // Integer division, so the mean length is rounded down.
        sb.append("<TR><TH>Mean Game Length</TH><TD>").append(length / n).append("</TD></TR>");
        sb.append("<TR><TH>CI</TH><TD>").append("95%").append("</TD></TR>");
        sb.append("<TR><TH>Search 1 win ratio</TH><TD>")
                .append(Definitions.twodp.format(bs.w1) + "+/-" + Definitions.twodp.format(bs.range(ConfidenceIntervals.Z95)))
                .append("</TD></TR>");
        sb.append("</TABLE>");
        sb.append("</BODY></HTML>");
        listener.endWork("");
        return sb.toString();
    }
}
