package aiai.analysis.treeview;

import aiai.core.domain.Domain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import search.Search;
import search.node.DisplayNode;
import search.node.Node;

/**
 * Shows the most searched part of an unsolved tree: level by level, each node keeps its best
 * children (by visits or by score), at least minChildren each where they exist, shared out in turn
 * between the nodes of the level until it holds maxChildren.
 */
class HierarchicalTreeFilter implements TreeFilter
{
    /**
     * Level 0 is the root alone, and maxDepth counts that level: a maxDepth of 1 shows only the
     * root.
     */
    @Override
    public List<List<TreeNode>> buildTree(Domain domain, SearchParams params, Search search)
    {
        List<List<TreeNode>> nodesByDepth = new ArrayList<>();
        Node root = search.rootNode();
        // Before any search has run, the tree is empty.
        if (root == null)
            return nodesByDepth;
        List<TreeNode> lastLevel = new ArrayList<>();
        lastLevel.add(new TreeNode(null, root, root.scoreOwner(), -1, -1, "root"));
        nodesByDepth.add(lastLevel);
        for (int level = 1; level < params.maxDepth; level++)
        {
            List<List<DisplayNode>> ranked = new ArrayList<>();
            int most = 0;
            for (TreeNode parent : lastLevel)
            {
                List<DisplayNode> children = rankedChildren(parent.node, params.byVisits);
                ranked.add(children);
                most = Math.max(most, children.size());
            }
            List<TreeNode> thisLevel = new ArrayList<>();
            // Deal the children out in rounds: the best child of every node, then the second best,
            // and so on, so a wide node cannot crowd out its neighbours.
            for (int round = 0; round < most; round++)
            {
                // Rounds below minChildren ignore maxChildren, so a level can exceed it. With 10
                // parents, minChildren 2 and maxChildren 5, a level holds up to 20 nodes.
                boolean guaranteed = round < params.minChildren;
                for (int p = 0; p < lastLevel.size(); p++)
                {
                    List<DisplayNode> children = ranked.get(p);
                    if (round >= children.size())
                        continue;
                    if (!guaranteed && thisLevel.size() >= params.maxChildren)
                        continue;
                    DisplayNode child = children.get(round);
                    thisLevel.add(new TreeNode(lastLevel.get(p), child, child.scoreOwner(), -1, -1, null));
                }
                // Past the guaranteed rounds, dealing stops once the level is full.
                if (!guaranteed && thisLevel.size() >= params.maxChildren)
                    break;
            }
            // A level with no children ends the tree, since every deeper level would be empty.
            if (thisLevel.isEmpty())
                break;
            // Keep each parent's children together, in the order of the parents.
            List<TreeNode> ordered = new ArrayList<>();
            for (TreeNode parent : lastLevel)
            {
                for (TreeNode node : thisLevel)
                {
                    // Parents are matched by identity, so each child joins only the node it was
                    // dealt from.
                    if (node.parent == parent)
                        ordered.add(node);
                }
            }
            nodesByDepth.add(ordered);
            lastLevel = ordered;
        }
        return nodesByDepth;
    }

    /**
     * @return the visited children of the node, best first for the player choosing between them:
     *         most visits, or highest value (each child's value is scored for that player)
     */
    private static List<DisplayNode> rankedChildren(DisplayNode node, boolean byVisits)
    {
        List<DisplayNode> result = new ArrayList<>();
        DisplayNode[] children = node.children();
        if (children == null)
            return result;
        for (DisplayNode child : children)
        {
            // Null slots and unvisited children are left out.
            if (child != null && child.visits() > 0)
                result.add(child);
        }
        Comparator<DisplayNode> order = byVisits ? Comparator.comparingInt(DisplayNode::visits)
            : Comparator.comparingDouble(DisplayNode::meanValue);
        // The sort is stable, so children with equal visits or values keep their array order.
        result.sort(order.reversed());
        return result;
    }
}
