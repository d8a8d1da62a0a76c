/*
 * Paints the Slyde board as a solid black table, a sand-coloured board rectangle and a rectangular
 * grid over it; the board and grid methods call prepare first because they then read the inherited
 * offset, margin, size, row, column and spacing fields.
 */
package game.zapawa.slyde;

import aiai.core.graphics.Colours;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.RectangleBoard;
import world.board.skin.components.Grids;

public class SlydeBoard extends RectangleBoard {

  private static final Color BASE_COLOUR = Colours.BLACK.getColour();
  private static final Color BOARD_COLOUR = Colours.SAND_DUNE.getColour();

  @Override
  protected void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi) {
    prepare(t, width, height);
    g2d.setColor(BOARD_COLOUR);
    g2d.fillRect(offsetX, offsetY, sW, sH);
  }

  @Override
  protected void drawGrid(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi) {
    prepare(t, width, height);
    // The grid origin is the board offset plus its margin, with the same spacing across and down.
    Grids.rectangleGrid(g2d, width, height, offsetX + marginX, offsetY + marginY, cols, rows, spacing, spacing, null, lo, hi, false);
  }

  @Override
  protected BufferedImage drawTable(Topology t, int width, int height, Color lo, Color hi) {
    BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = bi.createGraphics();
    g2d.setColor(BASE_COLOUR);
    g2d.fillRect(0, 0, width, height);
    g2d.dispose();
    return bi;
  }

}
