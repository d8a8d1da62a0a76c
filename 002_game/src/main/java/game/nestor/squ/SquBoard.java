/*
 * Paints the board background as a checkerboard of white and near-white (240 grey) squares. The
 * margins, cell sizes and offsets it uses are fields that prepare computes from the topology and
 * view size, so prepare must run before they are read.
 */
package game.nestor.squ;

import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.RectangleBoard;
import world.board.skin.components.Grids;

public class SquBoard extends RectangleBoard {
  @Override
  public void drawBoard(final Graphics2D g2dBoard,
                        final Topology t,
                        final int width,
                        final int height,
                        final Color lo,
                        final Color hi) {

    prepare(t, width, height);
    BufferedImage imgWood = Grids.colouredChecks(new Color(255, 255, 255), new Color(240, 240, 240), marginX, marginY, sW, sH, cols, rows, spacing, spacing);
    g2dBoard.drawImage(imgWood, offsetX, offsetY, null);
  }
}
