/*
 * Runs 1000 games from one scripted position with a Hybrid search and reports how many of them
 * threw an exception. doTheWork builds the position once, then calls playGame on it repeatedly.
 * playGame plays each game on a deep copy and returns 1 for a failed game or 0 otherwise. All
 * failure details go into one shared StringBuilder, and the error-rate header is inserted at its
 * front once the loop ends.
 */
package aiai.gui.menus.optionprovider.Jotunheim;

import aiai.analysis.SearchUtils;
import aiai.analysis.game.jotunheim.JotunheimHelper;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;

import java.io.PrintWriter;
import java.io.StringWriter;

import search.Hybrid;
import search.Search;

@SuppressWarnings({"JavacQuirks"})
public class JotunheimExceptionsTest extends BackgroundReportTask
{
    @Override
    public String displayName()
    {
        return "Jotunheim Errors";
    }

    @Override
    public char mnemonic()
    {
        return 0;
    }

    @Override
    public OptionAccessType accessLevel()
    {
        return OptionAccessType.GAME_DEV;
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @Override
    public String doTheWork(SwingWorkerListener listener) throws Exception
    {
        StringBuilder   sb = new StringBuilder();

        // This base position is never played on directly: playGame copies it for every game, so
        // all 1000 games start from the same state.
        Domain                  dom    = JotunheimHelper.powerGame("Hypnus", "Zeus");

        // Fixed opening position from which every test game starts
        DomainUtils.applyAction(dom, "c4");
        DomainUtils.applyAction(dom, "c5");
        DomainUtils.applyAction(dom, "d5");
        DomainUtils.applyAction(dom, "d3");
        DomainUtils.applyAction(dom, "c2");
        DomainUtils.applyAction(dom, "d2");
        DomainUtils.applyAction(dom, "P c4->b4");
        DomainUtils.applyAction(dom, "d5->e4");
        DomainUtils.applyAction(dom, "Tile-e3");

        DomainUtils.applyAction(dom, "P d3->e2");
        DomainUtils.applyAction(dom, "c2->c3");
        DomainUtils.applyAction(dom, "Tile-d4");
        DomainUtils.applyAction(dom, "P b4->b5");
        DomainUtils.applyAction(dom, "c5->c6");
        DomainUtils.applyAction(dom, "Tile-d6");
        DomainUtils.applyAction(dom, "P e2->f3");
        DomainUtils.applyAction(dom, "d2->d3");
        DomainUtils.applyAction(dom, "Tile-e3");
        DomainUtils.applyAction(dom, "P b5->a4");
        DomainUtils.applyAction(dom, "c6->c5");


        final double    THINK_TIME = 0.1;

        // A single search instance is reused across all 1000 games; THINK_TIME is passed to it
        // here.
        Search hybrid = SearchUtils.getInstance(Hybrid.class.getCanonicalName(), -1, THINK_TIME, null);

        int errorCountHybrid = 0;
        int count = 0;

        // The total of 1000 matches the loop bound, so the last reportProgress call reaches the
        // full amount.
        listener.startWork(1000);

        for(int i = 0 ; i < 1000 ; i++)
        {
            errorCountHybrid += playGame("=== GUCTDebug ===", dom, hybrid, sb);
            count++;
            listener.reportProgress(count);
            // The text update shows the running failure count, for example "412/1000: <name>:
            // (3)".
            listener.reportProgress(count + "/1000: " + dom.name() + ": (" + errorCountHybrid + ")");
        }

        // The summary inserted after this uses integer division, so 37 failures over 1000 games
        // shows as 3%, and 5 failures shows as 0%.
        listener.endWork("");

        // 1000 games, so dividing by 10 gives a percentage
        sb.insert(0, "Hybrid error rate: " + (errorCountHybrid / 10) + "%\n\n");

        return sb.toString();
    }

    // Returns 0 when the copied game reaches a terminal state and 1 when anything in setup or play
    // throws; on failure it appends the title, the last move, every message in the cause chain and
    // one stack trace to sb.
    private static int playGame(String title, Domain dom, Search s, StringBuilder sb)
    {
        // Starts empty so that a failure before the first search reports an empty last move.
        String action = "";

        try
        {
            Domain  game = dom.deepCopy();

            while (!game.isTerminal())
            {
                // If applyAction throws, action holds the move that failed; if the search itself
                // throws, it still holds the previous move.
                action = s.search(null, game, null);
                DomainUtils.applyAction(game, action);
            }

            return 0;
        }
        catch (Exception e)
        {
            sb.append(title).append("\n");
            sb.append("Last move: ").append(action).append("\n");

            Throwable      ei = e;
            Throwable      t  = null;
            // Walks from the thrown exception down its cause chain, skipping null messages, so t
            // ends on the innermost cause.
            while(ei != null)
            {
                if (ei.getMessage() != null)
                {
                    sb.append(ei.getMessage()).append("\n");
                }

                t  = ei;
                ei = ei.getCause();
            }

            // e is never null, so the loop runs at least once and t is always set here.
            if (t != null)
            {
                StringWriter sw = new StringWriter();
                // Only the innermost cause's stack trace is printed, since the outer messages were
                // already appended above.
                t.printStackTrace(new PrintWriter(sw));
                sb.append(sw.toString());
            }
            sb.append("\n");

            return 1;
        }
    }
}
