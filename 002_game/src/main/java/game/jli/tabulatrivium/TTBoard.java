/*
 * Renders the two layers of a hexagonal board. drawBoard fills an offscreen image with graphite,
 * cuts it to the six-cornered outline held in frame using an alpha mask, and draws the result onto
 * the supplied graphics. drawGrid clears its target to transparent and draws one silver circle at
 * each cell the topology reports as on the board. Both methods call prepare with the current size
 * before reading the inherited geometry.
 */
package game.jli.tabulatrivium;

import aiai.core.graphics.Colours;
import aiai.core.world.topology.Topology;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import world.board.skin.HexHexBoard;

/** Draws a Tab Trivium hexes-in-hexagon board. */

public class TTBoard extends HexHexBoard {

  public TTBoard() {
  }

  @Override
  public void drawBoard(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo, final Color hi) {
    // Runs before frame, dX, dY and origin are read below, using the same width and height as the
    // images.
    prepare(width, height);

    final BufferedImage imgWood = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g2d = (Graphics2D)imgWood.getGraphics();
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    // ... then a graphite main colour
    g2d.setColor(Colours.GRAPHITE.getColour());
    g2d.fillRect(0, 0, width, height);

    // Only the mask's alpha matters: transparent outside the hexagon, opaque inside.
    final Color clrOff = new Color(0.0f, 0.0f, 0.0f, 0.0f);
    final Color clrOn = new Color(1.0f, 1.0f, 1.0f, 1.0f);

    // define the hexagonal outline of the board frame
    final GeneralPath path = new GeneralPath();
    // The first of the six frame corners starts the path and the other five extend it.
    for (int f = 0; f < 6; ++f) {
      if (f == 0) {
        path.moveTo(frame[0].x, frame[0].y);
      }
      else {
        path.lineTo(frame[f].x, frame[f].y);
      } // and the path closed at end of loop
    }
    path.closePath();

    // build an opaque hexagon mask on a clear image
    final BufferedImage imgClip = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g2dClip = (Graphics2D)imgClip.getGraphics();
    g2dClip.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2dClip.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g2dClip.setPaint(clrOff);
    g2dClip.fillRect(0, 0, width, width);
    g2dClip.setPaint(clrOn);
    g2dClip.fill(path);

    // keep only the part of the board inside the mask
    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f));
    // DST_IN multiplies each graphite pixel's alpha by the mask's alpha, so everything outside the
    // hexagon becomes transparent.
    g2d.drawImage(imgClip, 0, 0, null);
    g2dBoard.drawImage(imgWood, 0, 0, null);
  }

  @Override
  public void drawGrid(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo, final Color hi) {
    prepare(width, height);

    final Color BG = new Color(0, 0, 0, 0);
    g2dBoard.setColor(BG);
    g2dBoard.fillRect(0, 0, width, height);
    g2dBoard.setXORMode(BG);

    // The diameter is six fifths of dX; with dX = 20, r = 24, and subtracting r/2 = 12 centres the
    // circle on the cell's pixel.
    final int r = dX*6/5;
    for (int row = 0; row < rows; ++row) {
      for (int col = 0; col < cols; ++col) {
        // Grid positions that the topology reports as off the board get no circle.
        if (t.onBoard(col, row)) {
          final Point pixel = pixel(dX, dY, origin, row, col);

          g2dBoard.setColor(Colours.SILVER.getColour());
          g2dBoard.fillOval(pixel.x-r/2, pixel.y-r/2, r, r);
        }
      }
    }
  }

}
