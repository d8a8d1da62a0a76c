/*
 * Draws the Hermetica board as filled hexagons on a hex-hex skin. drawBoard first gives every cell
 * a colour class. The class is plain by default and a darker shade where row and column are both
 * even. The BORDER, HORIZON and PRIME_HEX lists in Hermetica then override it, each later list
 * over the earlier ones. drawBoard then paints each hexagon in a band of the grid onto an
 * offscreen image and copies that image onto the target. createPositions supplies a centre point
 * for every grid position.
 */
package game.hermetica;

import aiai.core.graphics.Colours;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.HexHexVBoard;

public class HermeticaBoard extends HexHexVBoard {
  //-------------------------------------------------------------------------

  private static final java.awt.Color BACKGROUND = Colours.BLACK.getColour();
  private static final java.awt.Color BORDER = Colours.GRAPHITE.getColour();
  private static final java.awt.Color BOARD_1 = Colours.GRAY.getColour();
  private static final java.awt.Color BOARD_2 = Colours.GRAY.getColour().darker();
  private static final java.awt.Color HORIZON = Colours.SILVER.getColour();
  
  /**
   * These are the colour class indices stored in cellType; the switch in drawBoard uses the same
   * values 0 to 3 as literals.
   */
  private static final int I_BOARD_1 = 0;
  private static final int I_BORDER = 1;
  private static final int I_HORIZON = 2;
  private static final int I_BOARD_2 = 3;

  //-------------------------------------------------------------------------

  /**
   * Creates a new Board image.
   * @param g2dBoard
   * @param t The topology.
   * @param width
   * @param height
   * @param lo
   * @param hi
   */
  @Override
  public void drawBoard(final Graphics2D g2dBoard, final Topology t,
      final int width, final int height, final Color lo, final Color hi) {
    // Called before rows, cols, dX, dY and origin are read below.
    prepare(width, height);

    // Only positions with lower <= col + row <= upper are drawn, which cuts two opposite corners
    // off the grid; for example (row 0, col 5) is skipped while (row 0, col 6) is drawn.
    final int lower = 6;
    final int upper = 18;
    int[] cellType = new int[t.cellCount()];
  	for (int row = 0; row < rows; row++)
  	{
  		for (int col = 0; col < cols; col++)
  		{
  			int c = col + row;
  			if (c < lower || c > upper) continue;
        // Spacer cells
  			final boolean isSpacer = ((row & 1) == 0) && ((col & 1) == 0);
  			if (isSpacer) cellType[t.calcCellId(col, row)] = I_BOARD_2;
  		}
  	}
    // Runs after the spacer pass, so border, then horizon, then PRIME_HEX classes overwrite the
    // earlier ones.
    for (int cell : Hermetica.BORDER) {
      cellType[cell] = I_BORDER;
    }
    for (int who = 1; who <= 2; who++) {
      for (int cell : Hermetica.HORIZON[who]) {
        cellType[cell] = I_HORIZON;
      }
    }
    for (int cell : Hermetica.PRIME_HEX) {
      // A negative entry would index outside cellType, so it is skipped.
      if (cell >= 0) {
        cellType[cell] = I_HORIZON; 
      }
    }
    
    // draw board base map
    final BufferedImage boardImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g2d = (Graphics2D) boardImage.getGraphics();
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g2d.setColor(BACKGROUND);
    g2d.fillRect(0, 0, width, height);

    // Clockwise vertices around centre point
    final int cY = dY / 2;
    final int cX = dX * 2 / 3;
    final Point vN = new Point(-cX,  0);
    final Point vNE = new Point(-cX / 2, cY);
    final Point vSE = new Point(cX / 2,  cY);
    final Point vS = new Point(cX, 0);
    final Point vSW = new Point(cX / 2, -cY);
    final Point vNW = new Point(-cX / 2, -cY);
    // Get a paint
    g2d.setPaint(java.awt.Color.BLACK);
    
    for (int row = 0; row < rows; row++)
    {
      for (int col = 0; col < cols; col++)
      {
        int c = col + row;
        if (c < lower || c > upper) continue;
        Point pixel = pixel(dX, dY, origin, row, col);
        int pX = pixel.x;
        int pY = pixel.y;
        GeneralPath p = new GeneralPath();
        p.moveTo(pX + vNW.x, pY + vNW.y);
        p.lineTo(pX + vN.x, pY + vN.y);
        p.lineTo(pX + vNE.x, pY + vNE.y);
        p.lineTo(pX + vSE.x, pY + vSE.y);
        p.lineTo(pX + vS.x, pY + vS.y);
        p.lineTo(pX + vSW.x, pY + vSW.y);
        p.closePath();   
        switch (cellType[t.calcCellId(col, row)])
        {
        case 0: g2d.setColor(BOARD_1); break;
        case 1: g2d.setColor(BORDER); break;
        case 2: g2d.setColor(HORIZON); break;
        case 3: g2d.setColor(BOARD_2); break;
        }
        // Each cell is filled in its class colour, then outlined in black so neighbouring cells of
        // the same colour stay apart.
        g2d.fill(p);
        g2d.setColor(java.awt.Color.BLACK);
        g2d.draw(p);
      }
    }
    g2dBoard.drawImage(boardImage, 0, 0, null);
  }
  //-------------------------------------------------------------------------

  /**
   * Draws no grid; the cells are drawn by drawBoard.
   */
  @Override
  public void drawGrid(final Graphics2D g2dBoard, final Topology t,
      final int width, final int height, final Color lo, final Color hi) {
  }

  /**
   * Adds one position per grid position, row by row, including positions outside the drawn band,
   * so the list has rows * cols entries.
   */
  @Override
  public List<XYZ> createPositions(final Topology t, final int width, final int height) {
    prepare(width, height);
    
    // cell centre positions
    final List<XYZ> positions = new ArrayList<XYZ>();
    
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < cols; col++) {
        final Point pixel = pixel(dX, dY, origin, row, col);
        positions.add(new XYZ(pixel.x, pixel.y));
      }
    }
    
    return positions;
  }
}
