/*
 * Paints a solved tree into a new ARGB image in this order: background, optional per-level owner
 * bands, parent-child lines, then each node as an oval with its label centred. The filter supplies
 * x, and this renderer assigns y, one row per level, inside drawLines. drawLines must therefore
 * run before the node loop reads dn.y.
 */
package aiai.analysis.treeview;

import aiai.core.Definitions;
import aiai.core.graphics.AgentColour;
import aiai.core.graphics.FontUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

class SolvedTreeRenderer implements TreeRenderer {

  @Override
  public BufferedImage render(SearchParams params, int w, int h, List<List<TreeNode>> hierarchy) {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(params.bgColour());
    g.fillRect(0, 0, w, h);
    int border = 20;
    int width = w - 2 * border;
    int height = h - 2 * border;
    // Node width is 7% of the inner width, capped at params.maxWidth, and the height is derived
    // from it through PHI. A 1000-pixel image leaves 960 inner pixels and a node width of 67.2.
    double nodeWidth = width * 0.07;
    if (nodeWidth > params.maxWidth) {
      nodeWidth = params.maxWidth;
    }
    double nodeHeight = nodeWidth / Definitions.PHI;
    // Rows split the inner height evenly by integer division. An 800-pixel image leaves 760, so
    // four levels get 190 pixels each.
    int heightPerLevel = height / hierarchy.size();
    TreeNode dn;
    if (params.markOwnerByLevel) {
      // Bands go down first so that lines and ovals paint over them.
      drawBands(w, g, border, nodeHeight, hierarchy, heightPerLevel);
    }
    drawLines(g, params, border, nodeHeight, hierarchy, heightPerLevel);
    for (List<TreeNode> treeNodes : hierarchy) {
      for (int i = 0; i < treeNodes.size(); i++) {
        dn = treeNodes.get(i);
        int owidth = (int) nodeWidth;
        int oheight = (int) nodeHeight;
        // The owner marker is a square in the owner's piece colour that reaches 10 pixels past the
        // oval on every side, and the oval drawn next covers its middle.
        if (params.markOwnerByNode) {
          g.setColor(AgentColour.forIndex(dn.node.scoreOwner()).pieceColour);
          g.fillRect(
            dn.x - (owidth / 2) - 10,
            dn.y - (oheight / 2) - 10,
            owidth + 20, oheight + 20);
        }
        // Filling with the background colour hides any line that runs under the oval.
        g.setColor(params.bgColour());
        g.fillOval(
          dn.x - (owidth / 2),
          dn.y - (oheight / 2),
          owidth,
          oheight
        );
        g.setColor(Color.BLACK);
        g.drawOval(
          dn.x - (owidth / 2),
          dn.y - (oheight / 2),
          owidth,
          oheight
        );
        Font font = FontUtilities.findBestFontForLabelList(
          g, "SansSerif", Font.PLAIN,
          owidth, oheight, dn.label
        );
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        Rectangle2D rect = fm.getStringBounds(dn.label, g);
        // The label is centred horizontally on x, with its baseline 5 pixels below the node
        // centre.
        g.drawString(
          dn.label,
          dn.x - (int) (rect.getWidth() / 2),
          dn.y + 5);
      }
    }
    return image;
  }

  private static void drawLines(Graphics2D g, SearchParams params, int border, double nodeHeight, List<List<TreeNode>> nodesByDepth, int heightPerLevel) {
    // Row y starts at border plus one full node height and steps by heightPerLevel. Parents sit on
    // earlier levels, so their y is already set when a child's line is drawn to them.
    int y = (int) (border + nodeHeight);
    TreeNode dn;
    for (List<TreeNode> treeNodes : nodesByDepth) {
      for (int i = 0; i < treeNodes.size(); i++) {
        dn = treeNodes.get(i);
        dn.y = y;
        g.setColor(dn.fgcolour());
        if (dn.parent != null) g.drawLine(
          dn.x, dn.y,
          dn.parent.x, dn.parent.y
        );
      }
      y += heightPerLevel;
    }
  }

  private static void drawBands(int w, Graphics2D g, int border, double nodeHeight, List<List<TreeNode>> nodesByDepth, int heightPerLevel) {
    int y;
    y = (int) (border + nodeHeight);
    TreeNode dn;
    for (List<TreeNode> treeNodes : nodesByDepth) {
      // Each band takes the colour of the score owner of the first node on its level and is
      // centred on the row's y, so every level needs at least one node.
      dn = treeNodes.get(0);
      int ymin = y - (heightPerLevel >> 1);
      g.setColor(AgentColour.forIndex(dn.node.scoreOwner()).pieceColour);
      g.fillRect(0, ymin, w, heightPerLevel);
      System.out.println(AgentColour.forIndex(dn.node.scoreOwner()).pieceColour + ": 0," + ymin + " " + w + "x" + heightPerLevel);
      dn.label.equals("root");
      y += heightPerLevel;
    }
  }
}
