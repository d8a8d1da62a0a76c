/*
 * Renders a tree whose value is not yet known. render sizes every node from the widest level,
 * gives each node an evenly spaced x and y, and then draws all parent lines before all nodes so
 * the ovals cover the line ends. Line thickness grows with a node's visit count relative to the
 * least-visited node on its level. Each node shows up to three lines of text, depending on how
 * large a font fits.
 */
package aiai.analysis.treeview;

import aiai.core.Definitions;
import aiai.core.graphics.FontUtilities;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

class UnsolvedTreeRenderer implements TreeRenderer {

  private static final int DEFAULT_THICKNESS = 20;

  @Override
  public BufferedImage render(SearchParams params, int width, int height, List<List<TreeNode>> hierarchy) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setColor(params.bgColour());
    g.fillRect(0, 0, width, height);
    // compute node dimensions
    int maxNodesWidth = Integer.MIN_VALUE;
    for (List<TreeNode> t : hierarchy) {
      maxNodesWidth = Math.max(maxNodesWidth, t.size());
    }
    // Node width is the image width divided by the widest level's node count plus two, and never
    // less than params.minWidth. 1200 pixels with ten nodes on the widest level gives 100.
    int nodeWidth = Math.max(params.minWidth, width / (maxNodesWidth + 2));
    int nodeHeight = (int) (nodeWidth / Definitions.PHI);
    // prepare by filling in all x,y co-ordinates in tree
    int dh = height / (hierarchy.size() + 1);
    // Rows sit at multiples of height divided by the level count plus one, and nodes sit at
    // multiples of width divided by that level's node count plus one. Height 800 with three levels
    // gives rows at 200, 400 and 600, and three nodes across 1200 pixels sit at 300, 600 and 900.
    for (int level = 0; level < hierarchy.size(); level++) {
      List<TreeNode> t = hierarchy.get(level);
      int h = dh * (level + 1);
      for (int pos = 0; pos < t.size(); pos++) {
        TreeNode node = t.get(pos);
        // Each level is spread on its own, so a child need not sit below its parent.
        int dw = width / (t.size() + 1);
        int w = dw * (pos + 1);
        node.x = w;
        node.y = h;
      }
    }
    // render nodes and lines etc
    drawLines(params, hierarchy, g, nodeWidth, nodeHeight);
    drawNodes(params, hierarchy, g, nodeWidth, nodeHeight);
    return image;
  }

  private void drawNodes(SearchParams params, List<List<TreeNode>> hierarchy, Graphics2D g, int nodeWidth, int nodeHeight) {
    for (int level = 0; level < hierarchy.size(); level++) {
      List<TreeNode> t = hierarchy.get(level);
      for (int pos = 0; pos < t.size(); pos++) {
        TreeNode node = t.get(pos);
        drawOutline(g, node, params, nodeWidth, nodeHeight);
        drawText(g, node, params, nodeWidth, nodeHeight);
      }
    }
  }

  private void drawLines(SearchParams params, List<List<TreeNode>> hierarchy, Graphics2D g, int owidth, int oheight) {
    TreeNode dn;
    int minVisits;
    for (List<TreeNode> list : hierarchy) {
      minVisits = Integer.MAX_VALUE;
      for (TreeNode n : list) {
        // The least-visited node on each level is the base for line thickness on that level. A
        // zero here is treated as one in the division below.
        minVisits = Math.min(minVisits, n.node.visits());
      }
      // The stroke is saved before each level and restored after it, so thick line strokes don't
      // carry into the node drawing.
      final Stroke s = g.getStroke();
      for (int i = 0; i < list.size(); i++) {
        dn = list.get(i);
        if (dn.parent != null) {
          g.setColor(dn.linecolour());
          // Thickness is the square root of 20 times visits divided by the level minimum, using
          // integer division, truncated and capped at 10. With a minimum of 4, a node with 12
          // visits gives 20*12/4 = 60 and sqrt 7.7, so 7, while the least-visited node gets 4.
          int thickness = Math.min(10, (int) Math.sqrt(DEFAULT_THICKNESS * dn.node.visits() / Math.max(1, minVisits)));
          Line2D line = new Line2D.Float(dn.x, dn.y, dn.parent.x, dn.parent.y);
          g.setStroke(new BasicStroke(thickness));
          g.draw(line);
        }
      }
      g.setStroke(s);
    }
  }

  private static void drawOutline(Graphics2D g, TreeNode dn, SearchParams params, int owidth, int oheight) {
    // The fill uses bgcolour and the outline uses fgcolour, which are TreeNode's two swapped
    // colour schemes.
    g.setColor(dn.bgcolour());
    g.fillOval(
      dn.x - (owidth / 2),
      dn.y - (oheight / 2),
      owidth,
      oheight
    );
    g.setColor(dn.fgcolour());
    g.drawOval(
      dn.x - (owidth / 2),
      dn.y - (oheight / 2),
      owidth,
      oheight
    );
  }

  private static void drawText(Graphics2D g, TreeNode dn, SearchParams params, int owidth, int oheight) {
    int detailLevel;
    // There are three tiers. First it looks for a font that fits the texts in a third of the node
    // height. If that is below 6 points, it tries half the height and drops the visit count. If
    // the font is still below 6, it falls back to 8-point Arial and shows only the label.
    Font defaultFont = new Font("Arial", Font.PLAIN, 8);
    Font font;
    String resultDescription = dn.resultDescription();
    detailLevel = 3;
    font = FontUtilities.findBestFontForLabelList(
      g, "SansSerif", Font.PLAIN,
      owidth, oheight / 3, resultDescription, dn.label, "" + dn.node.visits());
    if (font.getSize() < 6) { // 6 is min font size in this context
      detailLevel = 2;
      font = FontUtilities.findBestFontForLabelList(
        g, "SansSerif", Font.PLAIN,
        owidth, oheight / 2, resultDescription, dn.label, "" + dn.node.visits());
    }
    if (font.getSize() < 6) { // 6 is min font size in this context
      detailLevel = 1;
      font = defaultFont;
    }
    g.setFont(font);
    FontMetrics fm = g.getFontMetrics();
    Rectangle2D rect;
    // The result line sits one text height above the centre and the label sits on the centre, each
    // with a 5-pixel baseline shift.
    if (detailLevel > 1) {
      rect = fm.getStringBounds(resultDescription, g);
      g.drawString(
        resultDescription,
        dn.x - (int) (rect.getWidth() / 2),
        (int) (dn.y - rect.getHeight()) + 5);
    }
    rect = fm.getStringBounds(dn.label, g);
    g.drawString(
      dn.label,
      dn.x - (int) (rect.getWidth() / 2),
      dn.y + 5);
    // The visit count goes one text height below the centre, and only when its width fits inside
    // the oval.
    if (detailLevel >= 3) {
      rect = fm.getStringBounds(dn.node.visits() + "", g);
      if (rect.getWidth() <= owidth) {
        g.drawString(
          dn.node.visits() + "",
          dn.x - (int) (rect.getWidth() / 2),
          (int) (dn.y + rect.getHeight()) + 5);
      }
    }
  }
}
