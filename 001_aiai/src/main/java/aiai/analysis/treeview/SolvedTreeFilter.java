/*
 * Builds the display tree for a search whose root value is already known. buildTree sorts the
 * root's children by score and calls propagateKnown on the root with the first of them. solvedTree
 * then walks depth-first from the root and keeps only children exactly one depth below their
 * parent whose known values match it. Each kept child gets an equal slice of its parent's
 * horizontal span and sits at the slice centre, while y stays -1 for the renderer to set.
 */
package aiai.analysis.treeview;

import aiai.analysis.utility.NodeUtilities;
import aiai.core.domain.Domain;

import java.util.ArrayList;
import java.util.List;

import search.Search;
import search.node.DisplayNode;
import search.node.SolvingNode;
import search.util.NodeSorters;

class SolvedTreeFilter implements TreeFilter {

  @Override
  public List<List<TreeNode>> buildTree(Domain domain, SearchParams params, Search search) {
    List<List<TreeNode>> nodesByDepth = new ArrayList<>();
    int numLevels = params.maxDepth;
    int border = 20;
    int width = params.viewWidth - 2 * border;
    double nodeWidth = width * 0.07;
    if (nodeWidth > params.maxWidth) {
      nodeWidth = params.maxWidth;
    }
    SolvingNode root = (SolvingNode) search.rootNode();
    SolvingNode[] options = (SolvingNode[]) NodeSorters.sort(root, domain, "score");
    System.out.println("Best child: " + options[0].valueDescription());
    System.out.println("Root(before): " + root.valueDescription());
    root.propagateKnown(options[0], options[0].depth() + 1);
    System.out.println("Root(after): " + root.valueDescription());
    // The root spans x from the 20-pixel border to width, so viewWidth 1000 gives 20 to 960 and
    // puts the root at x 490. Every node is given the root's score owner as its viewing player.
    solvedTree(
      nodesByDepth,
      root.scoreOwner(),
      0,
      null,
      root,
      null,
      border,
      width,
      numLevels
    );
    return nodesByDepth;
  }

  private final static void solvedTree(List<List<TreeNode>> nodesByDepth, int player, int depth, DisplayNode parent, DisplayNode cur, TreeNode dparent, double lBound, double rBound, int numLevels) {
    // Only the parentless node is labelled root; the others get a placeholder here.
    String label = "root";
    if (parent != null) {
      label = "???";
    }
    TreeNode disp = new TreeNode(
      dparent,
      cur,
      player,
      (int) ((lBound + rBound) / 2),
      -1,
      label
    );
    addDepth(nodesByDepth, depth, disp);
    // numLevels counts the levels shown, the root included, so the last level gets no children.
    if (depth + 1 >= numLevels) {
      return;
    }
    List<DisplayNode> children = new ArrayList<>();
    int expectedDepth = NodeUtilities.getDepth(cur) - 1;
    for (DisplayNode child : cur.children()) {
      if (child != null &&
        NodeUtilities.getDepth(child) == expectedDepth &&
        NodeUtilities.knownValuesMatch(cur,child,cur.scoreOwner())
        ) {
        children.add(child);
      }
    }
    // With no matching children, the division gives a non-finite double without throwing, and the
    // loop below does not run. Two children of a 20 to 490 span get 20 to 255 and 255 to 490, with
    // centres 137 and 372.
    double dw = (rBound - lBound) / children.size();
    double l = lBound;
    for (DisplayNode child : children) {
      solvedTree(nodesByDepth, player, depth + 1, cur, child, disp, l, l + dw, numLevels);
      l += dw;
    }
  }

  private static void addDepth(List<List<TreeNode>> nodesByDepth, int depth, TreeNode disp) {
    // Pads with empty levels until index depth exists, then appends, so nodes at each depth stay
    // in depth-first visiting order.
    while (nodesByDepth.size() <= depth) {
      nodesByDepth.add(new ArrayList<>());
    }
    List<TreeNode> list = nodesByDepth.get(depth);
    list.add(disp);
  }
}
