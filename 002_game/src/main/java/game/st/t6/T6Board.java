/*
 * Lays out and paints the board: square cells sized so the grid plus two counter columns fit the
 * window, a starfield or black background, glowing grid lines through cell centres, labels, and
 * the list of screen positions. Positions start with the board cells and continue with
 * energy-counter slots whose order matches the indices T6.drawables computes.
 */
package game.st.t6;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import world.board.skin.RectangleBoard;
import world.board.skin.components.Cells;
import world.board.skin.components.Labels;

/**
 * Grid board with energy counter columns on each side.
 * <p>
 *
 */
public class T6Board extends RectangleBoard {
  final int CELL_SIZE = 3;

  @Override
  public int cellSize(final Topology topology, final int width, final int height) {
    final int r = topology.dimensions()[1];
    final int c = topology.dimensions()[0] + 2;

    // Spacing is 95% of the width spread over c + 0.5 cells, rounded down to an even number and
    // plus one, so always odd; width 800 and c = 7 give 101.33, then 101, 100 and 101.
    final int spacingX = ((int) ((width * 0.95) / (c + 0.5)) / 2) * 2 + 1;
    final int spacingY = ((int) ((height * 0.95) / (r + 0.5)) / 2) * 2 + 1;

    // Taking the smaller spacing keeps cells square and the layout inside both dimensions.
    return Math.min(spacingX, spacingY);
  }

  @Override
  public void prepare(final Topology t, final int width, final int height) {
    spacing = cellSize(t, width, height);
    sW = spacing * cols;
    sH = spacing * rows;
    // Centre the board.
    offsetX = width - sW >> 1;
    offsetY = height - sH >> 1;
    marginX = spacing / 2;
    marginY = spacing / 2;
  }

  @Override
  protected BufferedImage drawTable(final Topology t, final int width, final int height, final Color lo, final Color hi) {
    final BufferedImage table = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g2d = table.createGraphics();

    try {
      final URL url = ResourceUtilities.locateResource(getClass(), "starfield.jpg");
      final BufferedImage imgBitmap = ImageIO.read(url);
      ImageProcessing.awaitLoad(imgBitmap);
      final TexturePaint tp = new TexturePaint(imgBitmap, new Rectangle2D.Double(0, 0,
          imgBitmap.getWidth(), imgBitmap.getHeight()));
      g2d.setPaint(tp);
      g2d.fillRect(0, 0, width, height);
    } catch (final Exception e) {
      g2d.setColor(Color.BLACK);
      g2d.fillRect(0, 0, width, height);
    }
    g2d.dispose();

    return table;
  }

  /**
   * Paints nothing; the table image and drawGrid give the board its look.
   */
  @Override
  public void drawBoard(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi) {
  }

  @Override
  public void drawGrid(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi) {
    // Layout is recomputed from the current size on each call, as in drawLabels and
    // createPositions.
    prepare(t, width, height);
    final int COLS = t.dimensions()[0];
    final int ROWS = t.dimensions()[1];

    for (int col = 0; col < COLS; ++col) {
      // Lines run between the first and last cell centres rather than cell edges, with a glow
      // width of a tenth of the spacing.
      final Line2D line = new Line2D.Double(offsetX + marginX + col * spacing, offsetY + marginY, offsetX + marginX + col * spacing, offsetY
          + marginY + (ROWS - 1) * spacing);
      ImageProcessing.drawWithGlowingOutline(g2d, Colours.FLUORESCENT_GREEN.getColour(), line, 3, spacing / 10, 2);
    }
    for (int row = 0; row < ROWS; ++row) {
      final Line2D line = new Line2D.Double(offsetX + marginX, offsetY + marginY + row * spacing, offsetX + marginX + (COLS - 1) * spacing,
          offsetY + marginY + row * spacing);
      ImageProcessing.drawWithGlowingOutline(g2d, Colours.FLUORESCENT_GREEN.getColour(), line, 3, spacing / 10, 2);
    }
  }

  @Override
  public void drawLabels(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi) {
    prepare(t, width, height);
    Labels.labelSquareGrid(g2d, spacing, spacing, cols, rows, 48, offsetX + marginX,
        offsetY + marginY, offsetX + marginX + (cols - 1) * spacing, height - offsetY + spacing / 2 + 3);
    Labels.labelSquareGrid(g2d, spacing, spacing, cols, rows, 192, offsetX,
        offsetY + marginY, offsetX + marginX + (cols - 1) * spacing, height - offsetY - marginY + spacing / 2 + 3);
  }

  @Override
  public List<XYZ> createPositions(final Topology t, final int width, final int height) {
    final List<XYZ> positions = new ArrayList<>();
    prepare(t, width, height);

    // Board cells.
    Cells.generateCells(positions, t, offsetX + marginX, offsetY + marginY,
        width, height, spacing, true);

    // Energy counter positions: two columns on each side.
    final int ROWS = t.dimensions()[1];
    // 2 × ROWS rows of four slots, half a spacing apart vertically; columns 0 and 1 sit left of
    // the board for player 1 and 2 and 3 right for player 2, matching numCells + r*4 + c in
    // T6.drawables, so each player has 4 × ROWS slots.
    for (int row = 0; row < ROWS * 2; ++row) {
      for (int col = 0; col < 4; ++col) {
        int x = 0;
        switch (col) {
        case 0:
          x = offsetX + marginX / 2 - spacing;
          break;
        case 1:
          x = offsetX + marginX / 2 - spacing / 2;
          break;
        case 2:
          x = width - (offsetX - marginX / 2) + spacing;
          break;
        case 3:
          x = width - (offsetX - marginX / 2) + spacing / 2;
          break;
        }
        positions.add(new XYZ(x, offsetY + marginY + spacing / 2 * row));
      }
    }
    return positions;
  }
}
