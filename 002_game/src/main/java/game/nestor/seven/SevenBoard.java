/*
 * Lays out a hex board in the right half of the view and 84 extra positions in the left half.
 * createPositions calls prepare, takes the base hex positions, then appends seven rows of twelve
 * points. Position cellCount + 12*row + column is therefore the off-board slot that SEVEN's
 * offsets address. drawGrid reads those same positions to frame the block around columns 8 to 10.
 */
package game.nestor.seven;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.List;

import world.board.skin.HexHexBoard;

public class SevenBoard extends HexHexBoard {

  @Override
  protected void prepare(final int width, final int height) {
    // The hex is fitted to a square no wider than half the view. For example, 1200 by 600 gives
    // maxFit 600, a margin of 50 and sz 500.
    final int maxFit = Math.min(width / 2, height);
    final int marginOuter = maxFit / 12;
    final int sz = maxFit - 2 * marginOuter;

    // Halving, doubling and adding 1 makes spacing odd; dX and dY below are rounded down to even
    // the same way.
    spacing = (int) (sz / (cols + 0.5)) / 2 * 2 + 1;
    final Point mid = new Point();
    // Centre of the right half: three quarters across and halfway down.
    mid.setLocation(width / 2 + width / 4, height / 2);
    final int u = (int) (0.75 * sz / (rows + 2)) / 2 * 2;
    dX = (int) (u * Math.sqrt(3.0)) / 2 * 2;
    dY = u * 3 / 2 / 2 * 2;
    final int frameSize = 3 * (cellsPerSide * 2 - 2) * dX / 2;
    final int oX = mid.x - frameSize / 2;
    final int oY = mid.y + (cellsPerSide - 1) * dY;
    origin = new Point(oX, oY);

    frame = new Point[6];

    // Six corner points of the outline, taken one row or column beyond the outer cells.
    frame[0] = pixel(dX, dY, origin, rows, -1);
    frame[1] = pixel(dX, dY, origin, rows, cellsPerSide - 1);
    frame[2] = pixel(dX, dY, origin, cellsPerSide - 1, 2 * cellsPerSide - 1);
    frame[3] = pixel(dX, dY, origin, -1, 2 * cellsPerSide - 1);
    frame[4] = pixel(dX, dY, origin, -1, cellsPerSide - 1);
    frame[5] = pixel(dX, dY, origin, cellsPerSide - 1, -1);
  }

  @Override
  public int cellSize(final Topology topology, final int width, final int height) {
    final int maxFit = Math.min(width / 2, height);
    final int marginOuter = maxFit / 12;
    // Repeats the unit u from prepare, so the returned piece size of 1.65 u matches the drawn hex
    // spacing.
    final int u = (int) (0.75 * (maxFit  - 2 * (marginOuter)) / (rows + 2)) / 2 * 2;

    final int size = (int) (1.65 * u);
    return size;
  }

  @Override
  public void drawBoard(final Graphics2D g2dBoard, final Topology t,
                        final int width, final int height,
                        final Color lo, final Color hi) {
  }

  @Override
  public void drawGrid(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo, final Color hi) {
    super.drawGrid(g2dBoard, t, width, height, lo, hi);
    final List<XYZ> pos = createPositions(t, width, height);
    // Index 32 - 1 - 24 = 7 is row 0, column 7. br is index 58 + 1 + 12 = 71, row 5, column 11.
    // The rectangle thus encloses the nine-slot block with a border.
    final XYZ tl = pos.get(t.cellCount()+ SEVEN.OPPT_CELLS[0] - 1 - 2 * SEVEN.MAX_ORIENTATIONS);
    final XYZ br = pos.get(t.cellCount()+ SEVEN.OPPT_CELLS[SEVEN.OPPT_CELLS.length - 1] + 1 + SEVEN.MAX_ORIENTATIONS);
    g2dBoard.drawRect(tl.x, tl.y + height / 9 / 2, br.x - tl.x, br.y - tl.y - spacing);
  }

  @Override
  public List<XYZ> createPositions(final Topology t, final int width, final int height) {
    prepare(width, height);

    final List<XYZ> positions = super.createPositions(t, width, height);
    System.out.println("Base: " + positions.size());
    final int gapX = width / 2 / 13  ;
    final int gapY = height / 9;
    for (int y = 0; y < 7; y++) {
      for (int x = 0; x < 12; x++) {
        positions.add(new XYZ(gapX + gapX / 2 + gapX * x,
                              gapY + gapY / 2 + gapY * y));
      }
    }
    System.out.println("Extended: " + positions.size());
    return positions;
  }

  public Point getSpacing() {
    return new Point(dX, dY);
  }

}
