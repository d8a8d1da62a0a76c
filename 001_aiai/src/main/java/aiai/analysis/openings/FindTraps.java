/*
 * Searches a domain's opening positions for lines the search can prove won, lost or drawn, and
 * saves each proven line as a game file. For each depth from 1 to maxDepth, recurse plays every
 * action sequence of depth-1 moves from a fresh copy of the start position and runs one shared
 * GUCT search at each position reached. Proven roots go straight to logSolved, while partially
 * solved trees are walked by findSolved to log each proven node. A Domain and its DomainWrapper
 * are always copied and advanced together by the same action index, so the saved game matches the
 * searched position.
 */
package aiai.analysis.openings;

import aiai.analysis.utility.NodeUtilities;
import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.Result;
import aiai.core.utility.FileUtils;
import aiai.core.utility.StringUtils;

import java.util.HashMap;
import java.util.Map;

import search.GUCT;
import search.WorkerListener;
import search.node.DisplayNode;

public class FindTraps {
    /**
     * The casts need mgl to hold a Double under maxSearchSecs and an Integer under searchDepth. A
     * missing key fails on unboxing before any work starts.
     */
    public static final void findTraps(final String domainFile, final WorkerListener listener, final Map<String, Object> mgl) throws Exception {
        double thinkTime = (double) mgl.get("maxSearchSecs");
        int maxDepth = (int) mgl.get("searchDepth");
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("maxIterations", -1);
        defaults.put("maxSearchSecs", thinkTime);
        defaults.put("quietMode", Boolean.TRUE);

        listener.startWork(1000);
        DomainWrapper domainWrapper = DomainWrapper.defaultForTesting(domainFile);
        Domain dom = domainWrapper.domain();
        GUCT search = new GUCT();
        search.init(defaults);

        // Each pass searches only positions depth-1 moves deep, so shallower positions are not
        // searched again. A failure is printed and the loop moves on; with maxDepth 4, finishing
        // depth 2 reports 1000*2/4 = 500.
        for (int depth = 1; depth <= maxDepth; depth++) {
            try {
                Domain domCopy = dom.deepCopy();
                recurse(search, domainWrapper, listener, domCopy, depth, "");
            } catch (Throwable t) {
                t.printStackTrace();
            }
            listener.reportProgress(1000 * depth / maxDepth);
        }
        listener.endWork("work complete");
    }

    private static void recurse(final GUCT search, DomainWrapper domainWrapper, final WorkerListener listener, final Domain domCopy, final int depth, final String actions) throws Exception {
        // Depth 1 means no more moves are played, so the current position itself is searched.
        if (depth <= 1) {
            search.search(null, domCopy, null);
            if (NodeUtilities.isKnown(search.rootNode())) {
                logSolved(domainWrapper, domCopy, search.rootNode(), actions);
            } else if (search.isPartiallySolved) {
                findSolved(domainWrapper, domCopy, search, search.rootNode(), actions);
            }
            return;
        }
        // A terminal position with depth still left is dropped without a search.
        if (domCopy.isTerminal()) {
            return;
        }

        int numActions = domCopy.numActions();
        for (int actionId = 0; actionId < numActions; actionId++) {
            Domain childDom = domCopy.deepCopy();
            childDom.applyNthAction(actionId);
            DomainWrapper childDW = domainWrapper.deepCopy();
            childDW.applyAction(actionId);
            // The move label comes from the parent domain before the move is applied and is joined
            // with single spaces, so "" becomes "e4" and then "e4 d5".
            recurse(search, childDW, listener, childDom, depth - 1, actions + (actions.length() > 0 ? " " : "") + domCopy.actionDescription(actionId));
        }
        listener.reportProgress("Searching... " + actions);
    }

    private static void findSolved(DomainWrapper domainWrapper, Domain dom, GUCT search, DisplayNode searchNode, final String actions) throws Exception {
        // A proven node is logged, but the walk still continues into its children, so one line can
        // yield several files. Only children the search created (non-null) are followed.
        if (NodeUtilities.isKnown(searchNode) || dom.isTerminal()) {
            logSolved(domainWrapper, dom, searchNode, actions);
        }
        int numActions = dom.numActions();
        for (int actionId = 0; actionId < numActions; actionId++) {
            DisplayNode child = searchNode.nthChild(actionId);
            if (child != null) {
                Domain childDom = dom.deepCopy();
                childDom.applyNthAction(actionId);
                DomainWrapper childDW = domainWrapper.deepCopy();
                childDW.applyAction(actionId);
                findSolved(childDW, childDom, search, child, actions + (actions.length() > 0 ? " " : "") + dom.actionDescription(actionId));
            }
        }
    }

    private static void logSolved(DomainWrapper domainWrapper, Domain dom, DisplayNode searchNode, final String actions) throws Exception {
        String baseFolder = FileUtils.getAppLocation();
        // Spaces plus one counts the moves, then "pass" matches are taken off and the node depth
        // is added. With actions "a b pass" and depth 3, this gives 1+2-1+3 = 5. An empty string
        // counts as 1 plus the depth.
        int count = 1 + StringUtils.count(actions, " ") - StringUtils.count(actions, "pass") + NodeUtilities.getDepth(searchNode);
        String fileName = baseFolder + "/mgs/openings/" + dom.name() + "/" + Definitions.twoDigits.format(count) + "_" + actions + ".mgs";
        System.out.println("Writing file " + fileName);
        DomainWrapper newDW = domainWrapper.deepCopy();
        // The annotation goes on the last recorded history entry (the first slot when no action
        // was played), so the game being saved is a copy and the shared wrapper stays untouched.
        newDW.annotate(Math.max(0, dom.historyCount() - 1), describe(searchNode));
        newDW.endGame(result(searchNode), -1, "Solved");
        newDW.save(fileName, true, null);
    }

    private static String describe(DisplayNode searchNode) {
        return searchNode.valueDescription();
    }

    /**
     * Any node not proven as +1 or -1 for its score owner is saved as a draw.
     */
    private static Result result(DisplayNode searchNode) {
        if (NodeUtilities.isKnownResult(searchNode, searchNode.scoreOwner(), 1)) {
            return Result.WIN_IN_N;
        } else if (NodeUtilities.isKnownResult(searchNode, searchNode.scoreOwner(), -1)) {
            return Result.LOSS_IN_N;
        }
        return Result.DRAW_IN_N;
    }
}
