/*
 * Paints the Gess board as a dark wooden panel with a smaller checkered grid of two wood shades
 * inset on top of it.
 */
package game.gess;

import aiai.core.graphics.Colours;
import aiai.core.graphics.WoodTexture;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.RectangleBoard;
import world.board.skin.components.Grids;

/**
 * Wooden checkered board with a dark border.
 */
public class GessBoard extends RectangleBoard {
  
  @Override protected void drawBoard
  (Graphics2D g2d, Topology t,
   int pixW, int pixH, Color lo, Color hi) {
    
    prepare(t, pixW,  pixH);

    // The inner area is 2.5 spacings smaller than the panel, and drawing it 1.25 spacings in
    // leaves an equal dark margin on every side.
    int innerWidth = sW-2*spacing-spacing/2;
    int innerHeight = sH-2*spacing-spacing/2;
    // The board and its texture.
    BufferedImage imgDarkWood =
      new WoodTexture(sW, sH, Colours.BLACK.getColour(), Colours.GRAPHITE.getColour());
    g2d.drawImage(imgDarkWood, offsetX, offsetY, null);

    BufferedImage imgWood =
      new WoodTexture(innerWidth, innerHeight, lo, hi);
    BufferedImage imgWood2 =
      new WoodTexture(innerWidth, innerHeight, lo, hi.darker());
    BufferedImage checks = Grids.checkeredGenerator
      (imgWood, imgWood2, Color.WHITE, Color.WHITE, 0, 0, cols, rows, spacing, spacing, false);
    g2d.drawImage(checks, offsetX+spacing+spacing/4, offsetY+spacing+spacing/4, null);
    
  }
}
