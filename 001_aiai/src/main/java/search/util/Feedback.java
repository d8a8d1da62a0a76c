/*
 * Throttled progress reporting for a search that keeps its candidate moves as children of one root
 * node. The search calls notifyStart once, which opens a work scale of 1000 units, then calls
 * heartbeat as often as it likes, and finally calls notifyEnd with the chosen child. heartbeat
 * sends at most one report per second: a progress value on that 1000 scale, and a line naming the
 * leading root child, its share of visits and the spread of child scores. Every method returns at
 * once when no listener was given.
 */
package search.util;

import aiai.core.Definitions;
import aiai.core.domain.Domain;

import search.WorkerListener;
import search.node.Node;

public class Feedback
{
    /**
     * Earliest time in milliseconds for the next heartbeat report; -1 means none has been sent
     * yet.
     */
    private long update_at = -1;
    private final WorkerListener listener;
    private final int searchMaxIterations;
    private final double searchMaxSeconds;
    private final Node rootNode;
    private final Domain domain;
    private final String searchName;

    public Feedback(WorkerListener listener, Domain domain, Node rootNode, int searchMaxIterations, double searchMaxSeconds, String searchName)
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
            (timestamp > update_at) )
        {
            update_at = timestamp + 1_000;

            // Both ratios are per-mille, matching startWork(1_000): 2500 of 10000 iterations gives
            // 250, and 5000 ms elapsed against a 10 s limit gives 5000/10 = 500, so 500 is
            // reported; a limit of zero or less makes that ratio 0.
            double deltaI = (searchMaxIterations > 0) ? (1000.0 * iterations) / searchMaxIterations : 0.0;
            double deltaT = (searchMaxSeconds > 0.0) ? ((timestamp - start_at) / searchMaxSeconds) : 0.0;

            listener.reportProgress((int) ((deltaI > deltaT) ? deltaI : deltaT));

            // Report the results we're currently thinking that we'd choose.
            // First we iterate over the root node, and find out who is currently looking best
            // and who has been examined the most.
            Node mostVisitedNode = null;
            Node bestScoreNode = null;
            int totalVisits = 0;
            double sum = 0;
            double sumsq = 0;
            int values = 0;

            for (int i = 0; i < rootNode.numActions(); i++)
            {
                Node ptr = rootNode.nthChild(i);

                if (ptr != null)
                {
                    // Strict comparisons keep the earliest child on ties, for both the
                    // most-visited and the best-scoring choice.
                    if ((mostVisitedNode == null) ||
                        (ptr.visits() > mostVisitedNode.visits()) )
                    {
                        mostVisitedNode = ptr;
                    }
                    if ((bestScoreNode == null) ||
                        (ptr.meanValue() > bestScoreNode.meanValue()) )
                    {
                        bestScoreNode = ptr;
                    }
                    totalVisits += ptr.visits();
                    sum += ptr.meanValue();
                    sumsq += ptr.meanValue()*ptr.meanValue();
                    values++;
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append(domain.getOwnerName()).append("/").append(searchName).append(" is thinking: ");

            if (bestScoreNode != null)
            {
                // When the best-scoring child is also the most visited the line reads "Best:",
                // otherwise "Best score"; the percentage is that child's visits over the total
                // across all non-null children.
                sb.append((mostVisitedNode == bestScoreNode) ? "Best: " : "Best score ");
                sb.append(bestScoreNode.n());
                sb.append(". ");
                sb.append(domain.actionDescription(bestScoreNode.n()));
                sb.append(' ');
                sb.append(Definitions.twodp.format((100.0f * bestScoreNode.visits())/totalVisits));
                sb.append("% visits, ");
                sb.append(bestScoreNode.valueDescription());
            }
            else if (mostVisitedNode != null)
            {
                sb.append("Most popular ");
                sb.append(mostVisitedNode.n());
                sb.append(". ");
                sb.append(domain.actionDescription(mostVisitedNode.n()));
                sb.append(' ');
                sb.append(Definitions.twodp.format((100.0f * mostVisitedNode.visits()) / totalVisits));
                sb.append("% visits, ");
                sb.append(mostVisitedNode.valueDescription());
            }
            if (values > 0)
            {
                // Rounding can make the variance slightly negative, so clamp it to zero
                double mean = sum / values;
                // Population standard deviation as the square root of the mean of squares minus
                // the squared mean: scores +1 and -1 give mean 0, mean square 1, and so sd 1.00.
                sb.append(", score sd ");
                sb.append(Definitions.twodp.format(((sumsq / values) - (mean * mean)) < 0.0 ? 0.0 : Math.sqrt((sumsq / values) - (mean * mean))));
            }

            listener.reportProgress(sb.toString());
        }
    }

    public void notifyStart()
    {
        if (listener != null) listener.startWork(1_000);
    }

    public void notifyEnd(Node bestMove, int iterations, long start_at)
    {
        if (listener == null) return;

        // Throughput uses iterations + 1 and truncates both figures to whole numbers; bestMove
        // must be non-null here because its action index is looked up without a check.
        double seconds = (System.currentTimeMillis() - start_at) / 1_000.0;

        // Winner found...
        StringBuilder feelGood;
        feelGood = new StringBuilder();
        feelGood.append(domain.getOwnerName());
        feelGood.append(" selected move ");
        feelGood.append(domain.actionDescription(bestMove.n()));
        feelGood.append(new StringBuilder(", ").append(iterations).append(" iterations in ").append((int) seconds).append("s (").append((int) ((iterations + 1) / seconds)).append(" its/s) ").toString());

        listener.endWork(feelGood.toString());
    }
}
