/*
 * Throttled progress and result reporting for node-based searches, including solvers whose root
 * value can become known. notifyStart opens a 1000-unit work scale, heartbeat is called repeatedly
 * during search and emits at most one report per 100 ms, and notifyEnd closes the work with the
 * chosen move. Each heartbeat reports the larger of iteration and time progress, then scans the
 * root's children for the most-visited and best-scoring moves and the spread of their mean values.
 * With a null listener every method does nothing.
 */
package search.util;

import aiai.core.Definitions;
import aiai.core.domain.Domain;

import search.WorkerListener;
import search.node.Node;
import search.node.SolvingNode;

public class NodeFeedback
{
    /**
     * Next time in milliseconds at which heartbeat may report again; -1 until the first report.
     */
    private long update_at = -1;
    private final WorkerListener listener;
    private final int searchMaxIterations;
    private final double searchMaxSeconds;
    private final Node rootNode;
    private final Domain domain;
    private final String searchName;

    public NodeFeedback(WorkerListener listener, Domain domain, Node rootNode, int searchMaxIterations, double searchMaxSeconds, String searchName)
    {
        this.listener = listener;
        this.searchMaxIterations = searchMaxIterations;
        this.searchMaxSeconds = searchMaxSeconds;
        this.rootNode = rootNode;
        this.domain = domain;
        this.searchName = searchName;
    }

    public void heartbeat(int iterations, long start_at)
    {
        if (listener == null) return;
        long timestamp = System.currentTimeMillis();

        if ((update_at == -1) || 
            (timestamp > update_at))
        {
            // Pushing the deadline 100 ms ahead limits output to about ten reports per second,
            // however often the search calls in.
            update_at = timestamp + 100;

            // Progress is per-mille of whichever budget is further used: with searchMaxSeconds 4
            // and 1000 ms gone, deltaT is 1000/4 = 250; a non-positive budget contributes 0.
            double deltaI = (searchMaxIterations > 0) ? (1000.0 * iterations) / searchMaxIterations : 0.0;
            double deltaT = (searchMaxSeconds > 0.0) ? ((timestamp - start_at) / searchMaxSeconds) : 0.0;

            listener.reportProgress((int) ((deltaI > deltaT) ? deltaI : deltaT));

            // Report the results we're currently thinking that we'd choose.
            // First we iterate over the root node, and find out who is currently looking best
            // and who has been examined the most.  (For stochastic games, mostVisitedHashNode may not necessarily be the AB-oriented best-score move)
            Node mostVisitedHashNode;
            Node bestScoreHashNode;

            mostVisitedHashNode = null;
            bestScoreHashNode = null;

            int totalVisits = 0;
            double sum = 0;
            double sumsq = 0;
            int values = 0;

            for (int i = 0; i < rootNode.numActions(); i++)
            {
                Node ptr = rootNode.nthChild(i);

                if (ptr != null)
                {
                    if ((mostVisitedHashNode == null) ||
                        (ptr.visits() > mostVisitedHashNode.visits()))
                    {
                        mostVisitedHashNode = ptr;
                    }
                    // Ties keep the first child met; null children are skipped and add nothing to
                    // the visit total or the score sums.
                    if ((bestScoreHashNode == null) ||
                        (ptr.meanValue() > bestScoreHashNode.meanValue()))
                    {
                        bestScoreHashNode = ptr;
                    }
                    totalVisits += ptr.visits();
                    sum += ptr.meanValue();
                    sumsq += ptr.meanValue()*ptr.meanValue();
                    values++;
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append(domain.getOwnerName()).append("/").append(searchName).append(" is thinking: ");

            if (bestScoreHashNode != null)
            {
                // "Best " marks that the highest mean value and the most visits fall on the same
                // child; otherwise the best-scoring child is named as "Best score" with its share
                // of all visits.
                sb.append((mostVisitedHashNode == bestScoreHashNode) ? "Best " : "Best score ");
                sb.append(bestScoreHashNode.n());
                sb.append(". ");
                sb.append(domain.actionDescription(bestScoreHashNode.n()));
                sb.append(' ');
                sb.append(Definitions.twodp.format((100.0f * bestScoreHashNode.visits())/totalVisits));
                sb.append("% visits, ");
                sb.append(bestScoreHashNode.valueDescription());
            }
            else if (mostVisitedHashNode != null)
            {
                sb.append("Most popular ");
                sb.append(mostVisitedHashNode.n());
                sb.append(". ");
                sb.append(domain.actionDescription(mostVisitedHashNode.n()));
                sb.append(' ');
                sb.append(Definitions.twodp.format((100.0f * mostVisitedHashNode.visits()) / totalVisits));
                sb.append("% visits, ");
                sb.append(mostVisitedHashNode.valueDescription());
            }
            if (values > 0)
            {
                // Score standard deviation.  Annoyingly, this can calculate as negative on very large standard dev values, so we "fix" it to zero.  Yeah... yuk.
                double mean = sum/values;
                // Worked case: two children with mean 0.5 give sumsq/values 0.25 and mean squared
                // 0.25, so the exact variance is 0 and any rounding error would land on either
                // side of it.
                sb.append(", score sd ");
                sb.append(Definitions.twodp.format(((sumsq / values) - (mean * mean)) < 0.0 ? 0.0: Math.sqrt((sumsq / values) - (mean * mean))));
            }

            listener.reportProgress(sb.toString());
        }
    }

    public void notifyStart()
    {
        if (listener != null) listener.startWork(1000);
    }

    public void notifyEnd(Node bestMove, int iterations, long start_at)
    {
        if (listener == null) return;

        double seconds = (System.currentTimeMillis() - start_at)/1_000.0;

        // Winner found...
        StringBuilder feelGood;
        feelGood = new StringBuilder();
        feelGood.append(domain.getOwnerName());

        if (bestMove != null)
        {
            feelGood.append(" selected move ");
            feelGood.append(domain.actionDescription(bestMove.n()));

            // When the root is a SolvingNode whose value is known, bestMove must also be a
            // SolvingNode because it is cast without a check; the outcome is then reported as win,
            // loss or draw for bestMove's score owner instead of a throughput figure.
            if ((rootNode instanceof SolvingNode) && ((SolvingNode) rootNode).isKnown())
            {
                SolvingNode best = (SolvingNode) bestMove;
                feelGood.append(new StringBuilder(". Solved in ").append(iterations).append(" (").append((int) seconds).append("s)- ").append((best.ownerWins() ? "win" : (best.ownerLoses() ? "loss" : "draw"))).append(" for player ").append(bestMove.scoreOwner()).toString());
            } else
            {
                // Throughput adds one to iterations and truncates; if no whole millisecond has
                // passed, dividing by zero seconds gives infinity, which the int cast turns into
                // Integer.MAX_VALUE.
                feelGood.append(new StringBuilder(", ").append(iterations).append(" iterations in ").append((int) seconds).append("s (").append((int) ((iterations + 1) / seconds)).append(" its/s) ").toString());
            }
        }
        else
        {
            // Failed to find a move...
            feelGood.append(" failed to find a good move.");
        }

        listener.endWork(feelGood.toString());
    }
}
