/*
 * Collects search-tree nodes level by level, and under each kept node it keeps only the children
 * whose mean value is within a tolerance of the top-sorted child. buildTree starts with a
 * tolerance of 0.1 and halves it after each failed pass. fillList clears and refills the shared
 * result list on every pass, and a pass fails once any level holds more than params.maxChildren
 * nodes.
 */
package aiai.analysis.treeview;

import aiai.core.domain.Domain;

import java.util.ArrayList;
import java.util.List;

import search.Search;
import search.node.DisplayNode;
import search.node.Node;
import search.util.NodeSorters;

class DefaultTreeFilter implements TreeFilter {

  @Override
  public List<List<TreeNode>> buildTree(Domain domain, SearchParams params, Search search) {
    List<List<TreeNode>> nodesByDepth = new ArrayList<>();
    float epsilon = 0.1f;
    boolean success = false;
    // The loop also ends when halving underflows the tolerance to zero. The list then holds what
    // the last failed pass built, which stops before the level that overflowed.
    while (epsilon > 0f && !success) {
      System.out.println("Scanning for nodes, delta=" + epsilon);
      success = fillList(params, search.rootNode(), nodesByDepth, epsilon);
      epsilon /= 2;
    }
    return nodesByDepth;
  }

  private static boolean fillList(SearchParams params, DisplayNode root, List<List<TreeNode>> nodesByDepth, float delta) {
    nodesByDepth.clear();
    List<TreeNode> lastLevel = new ArrayList<>();
    lastLevel.add(new TreeNode(null, root, root.scoreOwner(), -1, -1, "root"));
    nodesByDepth.add(lastLevel);
    // Levels 1 to 4 are always built whatever maxDepth says, so maxDepth 3 still gives levels 1 to
    // 4, five lists counting the root.
    for (int level = 1; level < Math.max(params.maxDepth, 5); level++) {
      List<TreeNode> thisLevel = new ArrayList<>();
      for (TreeNode parent : lastLevel) {
        System.out.println("Scanning " + parent.node.children().length + " children, need " + params.minChildren + "<=n<=" + params.maxChildren);
        List<DisplayNode> children = viableChildren(parent.node, params, delta);
        System.out.println(children.size() + " viable children found at level " + level + " cumulative total=" + (children.size() + thisLevel.size()));
        for (DisplayNode child : children) {
          thisLevel.add(new TreeNode(parent, child, child.scoreOwner(), -1, -1, null));
        }
        // The count is cumulative over the whole level and is checked after each parent, so a pass
        // can fail partway through a level.
        if (thisLevel.size() > params.maxChildren) {
          return false;
        }
      }
      nodesByDepth.add(thisLevel);
      lastLevel = thisLevel;
    }
    return true;
  }

  private static List<DisplayNode> viableChildren(DisplayNode cur, SearchParams params, float epsilon) {
    List<DisplayNode> results = new ArrayList<>();
    DisplayNode[] children = NodeSorters.sort((Node) cur,null,params.byVisits?"visits":"score");
    float best = Float.NEGATIVE_INFINITY;
    for (DisplayNode child : children) {
      if (child == null) break;
      // The first non-null child in visits or score order sets the reference, so it is always
      // kept. With epsilon 0.1 and a reference mean of 0.5, children whose means fall in 0.4 to
      // 0.6 pass.
      if (Float.NEGATIVE_INFINITY==best) {
        best = child.meanValue();
      }
      float with = Math.abs(best - child.meanValue());
      if (with <= epsilon) results.add(child);
    }
    return results;
  }
}
