/*
 * Times FullAlphaBeta over a fixed set of option combinations and every depth up to maxDepth, and
 * returns the results as an HTML table. Each combination is an int whose bits switch options off.
 * For each combination and depth, the method re-initialises the search, runs it on the wrapper's
 * current domain, and writes one row. The row holds the option flags, search depth, iteration
 * count, elapsed milliseconds, chosen move and a branching-based efficiency figure.
 */
package aiai.analysis.performance;

import aiai.core.Definitions;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.json.JSONUtilities;

import java.util.Map;

import search.FullAlphaBeta;
import search.WorkerListener;

public class ABDepthSpeed {
    public static String plumDepths(final DomainWrapper dw, final WorkerListener listener, final int maxDepth) throws Exception {
        // Option ti is tied to bit 1<<ti, as the trailing values show, so the array order must
        // match COMBOS.
        final String[] TEST = new String[]{
                "useGameOrder",             // 1
                "useCountermoves",          // 2
                "useQuiescence",            // 4
                "failFast",                 // 8
                "fullOrdering",             // 16
                "overkill",                 // 32
                "useHistory",               // 64
                "useHistoryOrder",          // 128
                "useAllPv",                 // 256
                "nullMove",                 // 512
                "useLMR",                   // 1024
                "useScout",                 // 2048
                "useMoveCounters",          // 4096
                "useIID",                   // 8192
                "prePVpass",                // 16384
                "useKillers",               // 32768
                "useWindowing",             // 65536
                "useBounds",                // 131072
                "useAbsoluteScoreOrdering"  // 262144
        };
        // Holds 39 masks. The first 19 each switch off one option. 524287 (all 19 bits) switches
        // every option off. The last 19 each leave one bit clear, so only that option stays on;
        // 262143, for example, leaves only useAbsoluteScoreOrdering on.
        final int[] COMBOS = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524287, 524286, 524285, 524283, 524279, 524271, 524255, 524223, 524159, 524031, 523775, 523263, 522239, 520191, 516095, 507903, 491519, 458751, 393215, 262143};

        StringBuilder sb = new StringBuilder(1000);

        FullAlphaBeta s = new FullAlphaBeta();
        Map<String, Object> params = s.defaults();
        params.put("maxSearchSecs", -1d);

        sb.append("<html>");
        sb.append("<body>");
        if (listener != null) {
            // The total is 1<<19 = 524288, and after each combination the raw mask value t is
            // reported as progress.
            listener.startWork(1 << TEST.length);
        }
        sb.append("<table>");
        sb.append("<tr>");
        for (String ts : TEST) {
            sb.append("<th>").append(ts).append("</th>");
        }
        sb.append("<th>Depth</th><th>Its</th><th>Duration(ms)</th><th>Move</th><th>Efficiency%</th></tr>");
        for (int t : COMBOS) {
            for (int ti = 0; ti < TEST.length; ti++) {
                // A clear bit means true: t=1 sets useGameOrder false and every other option true.
                Boolean val = (t & (1 << ti)) == 0;
                JSONUtilities.setParameter(params, TEST[ti], val);
            }
            for (int depth = 1; depth <= maxDepth; depth++) {
                params.put("searchDepth", depth);
                // The root's action count is the branching factor used by the efficiency figure
                // below.
                int actions = dw.domain().numActions();
                // init runs before every search, so each row uses the current searchDepth and
                // option flags.
                s.init(params);
                long start = System.currentTimeMillis();
                String best = s.search(null, dw.domain(), null);
                long interval = System.currentTimeMillis() - start;
                int its = (int) s.stats().get("Iterations");
                // Compares iterations with a full tree of actions^depth nodes. With 10 actions,
                // depth 3 and 100 iterations: 1 - 2/3 gives 33.33%, and 1000 iterations gives 0%.
                // The guard avoids dividing by log(1) = 0.
                double efficiency = actions > 1 ? 100d * (1 - Math.log(its) / (depth * Math.log(actions))) : 100d;
                sb.append("<tr>");
                for (int ti = 0; ti < TEST.length; ti++) {
                    Boolean val = (t & (1 << ti)) == 0;
                    sb.append("<td>").append(val).append("</td>");
                }
                sb.append("<td>").append(depth).append("</td>");
                sb.append("<td>").append(its).append("</td>");
                sb.append("<td>").append(interval).append("</td>");
                sb.append("<td>").append(best).append("</td>");
                sb.append("<td>").append(Definitions.twodp.format(efficiency)).append("%</td>");
                sb.append("</tr>");
                System.out.println("Depth=" + depth + ", t=" + interval + ", best=" + best);
            }
            if (listener != null) {
                listener.reportProgress(t);
            }
        }
        sb.append("</table>");
        sb.append("</body>");
        sb.append("</html>");
        if (listener != null) {
            listener.endWork("");
        }
        return sb.toString();
    }
}
