/*
 * Holds one node of the drawn tree: its search node, parent link, screen position, label, sort key
 * and highlight flags, and it picks fill, outline and line colours. scoreOwner is the viewing
 * player passed in by the filter. Every colour depends on whether the search node's own score
 * owner equals scoreOwner and whether NodeUtilities reports its value as known.
 */
package aiai.analysis.treeview;

import aiai.analysis.utility.NodeUtilities;
import aiai.core.graphics.Colours;

import java.awt.Color;

import search.node.DisplayNode;

class TreeNode {

  private static final Color GOOD = Color.black;
  private static final Color BAD = Color.red;
  private static final Color NODE_OWNER_BG = new Color(0xE0E0E0);
  private static final Color NODE_ENEMY_BG = Color.gray;
  private static final Color PV = Colours.GOLD.getColour();
  private static final Color BEST = Colours.GREEN.getColour();
  private static final Color KILLER = Colours.BLUE.getColour();

  public TreeNode parent; // the parent, we need this to make connections
  public DisplayNode node;
  public int x;
  public int y;
  public long sortOrder;
  public String label;
  public int scoreOwner;
  public boolean isPV;
  public boolean isBest;
  public boolean isKiller;

  public TreeNode(TreeNode parent, DisplayNode node, int scoreOwner, int x, int y, String label) {
    this.node = node;
    this.parent = parent;
    this.x = x;
    this.y = y;
    this.label = label;
    this.scoreOwner = scoreOwner;
    // sortOrder is a path key: the parent's key times the parent's child count, plus this node's
    // n(). A parent key of 2 with 5 children and n of 3 gives 13, and the root's key is just its
    // own n(). On deep paths the long product can pass its range and wrap.
    int childCount = parent != null && parent.node.children() != null ? parent.node.children().length : 0;
    this.sortOrder =
      (parent == null ? 0 : parent.sortOrder * childCount) +
        node.n();
  }

  String resultDescription() {
    return node.conciseDescription(scoreOwner);
  }

  /**
   * Known nodes are filled black for a good result and red for a bad one. A result is good when
   * the mean is at least 0 and the node's owner is the viewer, or when the mean is below 0 and the
   * owner is not. Unknown nodes get light grey for the viewer's nodes and grey for the opponent's,
   * and fgcolour swaps these two schemes.
   */
  public final Color bgcolour() {
    if (NodeUtilities.isKnown(node)) {
      Color posColour = node.scoreOwner() == scoreOwner ? GOOD : BAD;
      Color negColour = node.scoreOwner() == scoreOwner ? BAD : GOOD;
      return node.meanValue() >= 0 ? posColour : negColour;
    }
    return node.scoreOwner() == scoreOwner ? NODE_OWNER_BG : NODE_ENEMY_BG;
  }

  /**
   * The highlight flags win in the order PV, best, killer, and the line falls back to fgcolour
   * when none is set.
   */
  public final Color linecolour() {
    if (isPV) return PV;
    if (isBest) return BEST;
    if (isKiller) return KILLER;
    return fgcolour();
  }

  public final Color fgcolour() {
    if (NodeUtilities.isKnown(node)) {
      return node.scoreOwner() == scoreOwner ? NODE_OWNER_BG : NODE_ENEMY_BG;
    } else {
      Color posColour = node.scoreOwner() == scoreOwner ? GOOD : BAD;
      Color negColour = node.scoreOwner() == scoreOwner ? BAD : GOOD;
      return node.meanValue() >= 0 ? posColour : negColour;
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("parent: {").append(parent).append("}, ");
    sb.append("node: {").append(node).append("}, ");
    sb.append("x=").append(x).append(", ");
    sb.append("y=").append(y).append(", ");
    sb.append("label=").append(label).append(", ");
    sb.append("owner=").append(this.scoreOwner).append(", ");
    sb.append("isPV=").append(isPV);
    return sb.toString();
  }
}
