/*
 * Turns a finished search into an image. draw uses the solved filter and renderer when the search
 * is a GUCT whose root is known, and the hierarchical filter with the unsolved renderer otherwise.
 * It then builds the levels, labels them, sorts each level and renders, in that order.
 */
package aiai.analysis.treeview;

import aiai.core.domain.Domain;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.GUCT;
import search.Search;
import search.node.SolvingNode;

public final class TreeViews {

  private TreeViews() {
  }

  public final static BufferedImage draw(Search search, Domain domain, int w, int h, String optionalFilename, Map<String, Object> userSettings) {
    SearchParams params = new SearchParams(userSettings, w, h);
    // The cast runs only after the instanceof check succeeds, because && short-circuits.
    boolean isSolved = (search instanceof GUCT)&&((SolvingNode) search.rootNode()).isKnown();
    TreeFilter filter = isSolved ? new SolvedTreeFilter() : new HierarchicalTreeFilter();
    TreeRenderer renderer = isSolved ? new SolvedTreeRenderer() : new UnsolvedTreeRenderer();
    List<List<TreeNode>> hierarchy = filter.buildTree(domain, params, search);
    labelNodes(hierarchy, domain);
    identifyPV(hierarchy, search);
    sort(hierarchy);
    return renderer.render(params, w, h, hierarchy);
  }

  private static void sort(List<List<TreeNode>> hierarchy) {
    List<TreeNode> tier;
    for (int level = 0; level < hierarchy.size(); level++) {
      tier = hierarchy.get(level);
      // Climbs both nodes' ancestors in step until either reaches the root. The last differing
      // pair met, which is the one nearest the root, decides the order, and the nodes' own keys
      // decide only when all those ancestors tie. Nodes whose parents have keys 1 and 2 therefore
      // sort by parent, whatever their own keys are.
      tier.sort((a, b) -> {
        long aVal = a.sortOrder;
        long bVal = b.sortOrder;
        TreeNode n1 = a;
        TreeNode n2 = b;
        while (n1.parent != null && n2.parent != null) {
          n1 = n1.parent;
          n2 = n2.parent;
          if (n1.sortOrder != n2.sortOrder) {
            aVal = n1.sortOrder;
            bVal = n2.sortOrder;
          }
        }
        return Long.compare(aVal, bVal);
      });
    }
  }


  private static void identifyPV(List<List<TreeNode>> hierarchy, Search search) {
  }

  private static void labelNodes(List<List<TreeNode>> hierarchy, Domain domain) {
    // Maps each labelled node to the domain state at that node: the root maps to the given domain,
    // and each child maps to a deep copy of its parent's state with the child's action applied.
    Map<TreeNode, Domain> parentLookup = new HashMap<>();
    List<TreeNode> tier;
    for (int level = 0; level < hierarchy.size(); level++) {
      tier = hierarchy.get(level);
      if (level != 0) {
        for (TreeNode node : tier) {
          node.label = "???";
          Domain parent = parentLookup.get(node.parent);
          // n() is used as the action index, so it must be below numActions. A node whose parent
          // has no state keeps its ??? label and gets no state itself, so its whole subtree keeps
          // ??? too.
          if (parent != null && node.node != null && node.node.n() < parent.numActions()) {
            // Describing and applying are tried separately, so a failure in one still lets the
            // other run.
            try {
              node.label = parent.actionDescription(node.node.n());
            } catch (Throwable t) {
              t.printStackTrace();
            }
            try {
              Domain child = parent.deepCopy();
              child.applyNthAction(node.node.n());
              parentLookup.put(node, child);
            } catch (Throwable t) {
              t.printStackTrace();
            }
          } else {
            System.out.println("Bad link at level " + level + "!!! " + node.toString());
          }
        }
      } else {
        // Level 0 is expected to hold the root as its first entry.
        TreeNode root = tier.get(0);
        root.label = "root";
        parentLookup.put(root, domain);
      }
    }
  }
}
