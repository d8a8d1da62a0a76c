/*
 * Board skin that fills the playing area with a wood texture and paints four black squares at rows
 * and columns 2 and 5.
 */
package game.arimaa;

import aiai.core.graphics.WoodTexture;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.RectangleBoard;

public class ArimaaBoard extends RectangleBoard {
  @Override
  protected void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi) {
    prepare(t, width, height);
    BufferedImage imgWood = new WoodTexture(sW, sH, lo, hi);
    g2d.drawImage(imgWood, offsetX, offsetY, null);
    g2d.setColor(Color.BLACK);
    for (int row : new int[] {2, 5}) {
      for (int col : new int[] {2, 5}) {
        // Each position is the margin plus the board offset plus the grid index times the cell
        // spacing, so every square covers exactly one cell.
        int x = marginX + offsetX + col * spacing;
        int y = marginY + offsetY + row * spacing;
        System.out.println("fillRect("+x+","+y+","+spacing+","+spacing+")");
        g2d.fillRect(x, y, spacing, spacing);
      }
    }

  }
}
