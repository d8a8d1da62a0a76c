/*
 * Lays out a hexhex board whose position list gains six extra points after the base layout, three
 * near the top-left corner and three near the bottom-right, and paints a plain white background
 * with no grid lines.
 */
package game.nick_bentley.muto;

import aiai.core.graphics.Colours;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import world.board.skin.HexHexBoard;

/**
 * Our HexHex board, with some additional positions.
 */
public class MutoBoard extends HexHexBoard {

  @Override
  public List<XYZ> createPositions(Topology t, int width, int height) {
    List<XYZ> pos = super.createPositions(t, width, height);
    // Points sit one or two-and-a-half spacings in from the edges, and each bottom-right point
    // mirrors a top-left one through the board centre.
    pos.add(new XYZ(spacing, spacing));
    pos.add(new XYZ(spacing, 5 * spacing/2));
    pos.add(new XYZ(width - spacing, height - spacing));
    pos.add(new XYZ(width - spacing, height - 5 * spacing/2));
    pos.add(new XYZ(5 * spacing/2, spacing));
    pos.add(new XYZ(width - 5 * spacing/2, height - spacing));
    return pos;
  }

  // Override portions of Board methods which do not use topology
  @Override
  public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) {
    g2dBoard.setBackground(Colours.WHITE.getColour());
    g2dBoard.fillRect(0, 0, width, height);
  }

  @Override
  public void drawGrid(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) {
  }
}
