/*
 * Draws the Emergo board as a checkered image, using the same spacing and offsets as the
 * orthogonalised layout.
 */
package game.cf.emergo;

import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.components.Grids;

public class EmergoCheckeredBoard extends EmergoOrthogonalisedBoard 
{
  @Override
  public void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi)
  {
    // prepare must run first, because it sets the spacing, size and offset fields that the
    // checkered image is built from.
    prepare(t, width, height);
    BufferedImage imgWood = Grids.checkeredBoard(marginX, marginY, sW, sH, cols, rows, spacing, spacing);
    g2d.drawImage(imgWood, offsetX, offsetY, null);
  }

}
