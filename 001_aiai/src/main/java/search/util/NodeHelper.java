/*
 * Builds the per-move statistics that searches expose through their stats maps, turning root
 * children into NodeStats entries labelled with their action descriptions.
 */
package search.util;

import aiai.core.domain.Domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import search.node.Node;
import search.node.NodeStats;
import search.node.SimpleNode;

public class NodeHelper
{
    public static void fillStats(Domain domain, Node root, Map<String, Object> stats, int its, double secs)
    {
        // Clearing first removes any entry put before the call, including SortedNodeList; Its/sec
        // is 0 when secs is 0 instead of dividing by zero.
        stats.clear();
        stats.put("Iterations", its);
        stats.put("Seconds", secs);
        stats.put("Its/sec", (secs == 0.0 ? 0 : (int) (its / secs)));
        stats.put("NodeStats", NodeHelper.moveValues(domain, root, stats));
    }

    public static void randomActionChoice(Map<String, Object> stats, Domain domain, int idx, String move)
    {
        // One childless child per action, all owned by the current player; since fillStats clears
        // the map, the listing comes from rootNode.children().
        SimpleNode rootNode = new SimpleNode(domain.getOwner(), null, 0, domain.numActions());
        for (int i = 0; i < domain.numActions(); i++)
        {
            rootNode.addChild(new SimpleNode(domain.getOwner(), rootNode, i, 0));
        }

        stats.clear();
        stats.put("SortedNodeList", rootNode.children());
        NodeHelper.fillStats(domain, rootNode, stats, 1, 0.0);
    }

    public static List<NodeStats> moveValues(Domain domain, Node rootNode, Map<String, Object> stats)
    {
        List<NodeStats> nodeStats = new ArrayList<>();

        // A SortedNodeList entry, if present, sets the listing order; otherwise the root's
        // children are used. Null children become entries with index -1, and a failing description
        // falls back to the node's own string.
        Node[] sortedNodes = (Node[]) stats.get("SortedNodeList");

        if (sortedNodes == null)
            sortedNodes = rootNode.children();

        for (Node n : sortedNodes)
        {
            if (n != null)
            {
                try
                {
                    nodeStats.add(new NodeStats(n, domain.actionDescription(n.n())));
                }
                catch(Exception e) // Exception probably due to an incorrect action index.
                {
                    nodeStats.add(new NodeStats(n, "???(#" + n + ")"));
                }
            }
            else nodeStats.add(new NodeStats(-1, "null"));
        }

        return nodeStats;
    }
}
