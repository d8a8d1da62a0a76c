/*
 * Draws a hexagonal Tintas board: wood clipped to a six-sided frame, embossed cell outlines,
 * coordinate labels, and the pixel position of each cell. Each drawing method first calls prepare,
 * which derives the cell steps dX and dY, the origin and the frame corners from the image size. It
 * stores them in fields that pixel then reads, so prepare must run before those fields are used.
 * The board colours come from JSON via init, falling back to mglDefaults. createPositions returns
 * one entry per grid cell in row-major order, with null for cells off the board, followed by 21
 * side slots.
 */
package game.dieter_stein.tintas;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.WoodTexture;
import aiai.core.graphics.XYZ;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import world.board.skin.BaseBoardSkin;
import world.board.skin.components.Labels;

/**
 * Describes the board
 */
public class TintasBoard extends BaseBoardSkin
{
  /**
   * Odd horizontal step set in prepare; half of it is also the left offset of the side slots.
   */
  protected int spacing;
  protected int sz;
  /**
   * Pixel step per column (dX) and per row (dY), both even; each row up also shifts x by dX/2.
   */
  protected int dX, dY;
  /**
   * A tenth of the height, set aside on the left and added to the origin x.
   */
  protected int refW;
  /**
   * Pixel of cell row 0, col 0; higher rows have smaller y.
   */
  protected Point origin;
  /**
   * Corners of the board outline in the order top-left, top-right, mid-right, bottom-right,
   * bottom-left, mid-left.
   */
  protected Point[] frame;

  protected java.awt.Color boardHi = new java.awt.Color(225, 220, 85);
  protected java.awt.Color boardLo = new java.awt.Color(215, 200, 80);

  @Override
  public void init(final Object resolver, final Object json)
  {
    super.init(resolver, json);
    final var defaults = mglDefaults();
    // Colours are read as packed integer RGB; when the JSON lacks a key, the value from
    // mglDefaults is used.
    var temp = JSONUtilities.findInt(json, "boardBackgroundHi", defaults);
    boardHi = new Color(temp);

    temp = JSONUtilities.findInt(json, "boardBackgroundLo", defaults);
    boardLo = new Color(temp);
  }

  @Override
  public Map<String, Object> mglDefaults()
  {
    final var defaults = super.mglDefaults();
    final Color lo = new Color(215, 200, 80);
    final Color hi = new Color(225, 220, 85);
    // getRGB packs each colour as an int, the form init reads back.
    defaults.put("boardBackgroundHi", hi.getRGB());
    defaults.put("boardBackgroundLo", lo.getRGB());
    return defaults;
  }

  /**
   * Returns a board-space pixel position
   */
  private static final Point pixel(final int dX, final int dY, final Point origin, final int row, final int col)
  {
    // Rows are sheared by half a column: with dX 20, dY 18 and origin (100,300), row 2 col 1 gives
    // (100+20+20, 300-36) = (140,264).
    final var x = origin.x + (col * dX) + (row * dX / 2);
    final var y = origin.y - (row * dY);
    return new Point(x, y);
  }

  /**
   * Prepares cached geometry such as the cell deltas, the origin and the frame
   */
  protected void prepare(final int width, final int height)
  {
    // Establish the optimal radii for the hexes.

    refW = height / 10;
    // With width 800 and height 600, refW is 60, maxFit is 600, marginOuter is 50 and sz is 500.
    final int maxFit = Math.min(width-refW, height); // Allow a little extra width on the left.
    final var marginOuter = maxFit / 12;

    sz = maxFit - (2*marginOuter);

    // Establish adjusted hex geometry.

    final int u = ((int)( 0.75 * sz / (rows+2) ) / 2) * 2;
    // Truncating, halving, doubling and adding one forces spacing to be odd.
    spacing = ((int) (sz / (cols + 0.5)) / 2) * 2 + 1;
    sz = (spacing * cols) + (spacing / 2);

    final Point mid = new Point();

    // Shifting mid right by refW/2 centres the board in the area right of the reserved strip.
    mid.setLocation(refW/2 + (width / 2), height / 2);

    // dX is about u*sqrt(3) and dY is 1.5u, both even; with u 40, dX is 68 and dY is 60.
    dX = ((int)( u * Math.sqrt(3) ) / 2) * 2;
    dY = (((u * 3) / 2) / 2) * 2;

    final int oX = refW + mid.x - ((cellsPerSide + (cellsPerSide / 2) - 1) * dX);
    // Row cellsPerSide-1 lands on mid.y, because the origin is that many row steps below it.
    final int oY = mid.y + ((cellsPerSide - 1) * dY);

    origin = new Point(oX, oY);

    // Establish frame

    frame = new Point[6];

    // Indices -1 and rows lie one cell outside the grid, so the outline runs one cell step beyond
    // the outer cell centres.
    frame[0] = TintasBoard.pixel(dX, dY, origin, rows, -1);               // top-left
    frame[1] = TintasBoard.pixel(dX, dY, origin, rows, cellsPerSide - 1); // top-right
    frame[2] = TintasBoard.pixel(dX, dY, origin, cellsPerSide - 1, 2*cellsPerSide-1);     // mid-right
    frame[3] = TintasBoard.pixel(dX, dY, origin, -1, 2*cellsPerSide-1);     // bottom-right
    frame[4] = TintasBoard.pixel(dX, dY, origin, -1, cellsPerSide - 1);   // bottom-left
    frame[5] = TintasBoard.pixel(dX, dY, origin, cellsPerSide - 1, -1);               // mid-left
  }

  @Override
  public int cellSize(final Topology topology, final int width, final int height)
  {
    // Repeats prepare's radius calculation without touching fields, so it works before prepare;
    // the result is 1.65u, e.g. 66 for u 40.
    final int maxFit = Math.min(width-height/10, height);
    final var marginOuter = maxFit / 12;
    final int u = ((int)( 0.75 * (maxFit - (2*marginOuter)) / (rows+2) ) / 2) * 2;
    return (int)(1.65 * u);
  }

  /**
   * Builds the board from wood covering the whole image and keeps only the part inside the frame
   * hexagon.
   */
  @Override
  public void drawBoard(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo, final Color hi)
  {
    // Set up the hex geometry.

    TintasBoard.this.prepare(width, height);

    // Create the board background wood texture

    final var imgWood = new WoodTexture(width, height, lo, hi);
    final var g2d = (Graphics2D) imgWood.getGraphics();

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    // Paint the active regions

    final Color clrOff = new java.awt.Color(0, 0, 0, 0);
    final Color clrOn = new java.awt.Color(1.0f, 1.0f, 1.0f, 1.0f);

    final GeneralPath path = new GeneralPath();

    for (int f=0; f<6; f++)
    { if (f==0)
        path.moveTo(TintasBoard.this.frame[0].x, TintasBoard.this.frame[0].y);
      else
        path.lineTo(TintasBoard.this.frame[f].x, TintasBoard.this.frame[f].y);
    }

    path.closePath();

    final var imgClip = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    final var g2dClip = (Graphics2D) imgClip.getGraphics();

    g2dClip.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2dClip.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    g2dClip.setPaint(clrOff);
    g2dClip.fillRect(0, 0, width, width);
    g2dClip.setPaint(clrOn);
    g2dClip.fill(path);

    // Mask the wood texture with the clip shape

    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f));
    g2d.drawImage(imgClip, 0, 0, null);

    // Transfer to screen

    g2dBoard.drawImage(imgWood, 0, 0, null);
  }

  /**
   * Draws the outline and every cell twice, first in hi one pixel right and up, then in lo two
   * pixels up, which gives an embossed edge. The four upper edges of each cell are always drawn. A
   * lower edge is drawn only when the neighbour across it is off the board, so an edge shared by
   * two cells is drawn once.
   */
  @Override
  public void drawGrid(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo, final Color hi)
  {
    // Set up the hex geometry.

    TintasBoard.this.prepare(width, height);

    Point pixel;

    // Draw boundary

    final int cX = dX / 2;
    final int cY = dY * 2 / 3;

    final java.awt.Stroke stroke = new java.awt.BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    g2dBoard.setStroke(stroke);
    g2dBoard.setPaint(hi);

    // The upper-left half of the outline uses hi and the lower-right half uses lo.
    g2dBoard.drawLine(frame[4].x, frame[4].y, frame[5].x, frame[5].y);  // to mid-left
    g2dBoard.drawLine(frame[5].x, frame[5].y, frame[0].x, frame[0].y);  // to top-left
    g2dBoard.drawLine(frame[0].x, frame[0].y, frame[1].x, frame[1].y);  // to top-right

    g2dBoard.setPaint(lo);

    g2dBoard.drawLine(frame[1].x, frame[1].y, frame[2].x, frame[2].y);   // to mid-right
    g2dBoard.drawLine(frame[2].x, frame[2].y, frame[3].x, frame[3].y);  // to bottom-right
    g2dBoard.drawLine(frame[3].x, frame[3].y, frame[4].x, frame[4].y);  // to bottom-left

    // Prepare deltas for facet drawing

    final Point[] cell = new Point[6];

    // Offsets run clockwise from the top vertex; cell[i] to cell[i+1] is one edge.
    cell[0] = new Point(0, -cY);      // top
    cell[1] = new Point(cX, -cY / 2); // top-right
    cell[2] = new Point(cX, cY / 2);  // bottom-right
    cell[3] = new Point(0, cY);       // bottom
    cell[4] = new Point(-cX, cY / 2); // bottom-left
    cell[5] = new Point(-cX, -cY / 2);// top-left

    // Draw facets per cell to manage nested frames

    g2dBoard.setPaint(hi);

    for (int row = 0; row < rows; row++)
      for (int col = 0; col < cols; col++)
      { if (t.onBoard(col, row))
        { pixel = TintasBoard.pixel(dX, dY, origin, row, col);

          final int pX = pixel.x + 1;
          final int pY = pixel.y - 1;

          g2dBoard.drawLine(pX+cell[4].x, pY+cell[4].y, pX+cell[5].x, pY+cell[5].y);
          g2dBoard.drawLine(pX+cell[5].x, pY+cell[5].y, pX+cell[0].x, pY+cell[0].y);
          g2dBoard.drawLine(pX+cell[0].x, pY+cell[0].y, pX+cell[1].x, pY+cell[1].y);
          g2dBoard.drawLine(pX+cell[1].x, pY+cell[1].y, pX+cell[2].x, pY+cell[2].y);

          // The cell at col+1, row-1 lies across the bottom-right edge, at +dX/2, +dY.
          if (!t.onBoard(col+1, row-1))
          { g2dBoard.drawLine(pX+cell[2].x, pY+cell[2].y, pX+cell[3].x, pY+cell[3].y);
          }

          // The cell at col, row-1 lies across the bottom-left edge, at -dX/2, +dY.
          if (!t.onBoard(col, row-1))
          { g2dBoard.drawLine(pX+cell[3].x, pY+cell[3].y, pX+cell[4].x, pY+cell[4].y);
          }
        }
      }

    g2dBoard.setPaint(lo);

    for (int row = 0; row < rows; row++)
      for (int col = 0; col < cols; col++)
      { if (t.onBoard(col, row))
        { pixel = TintasBoard.pixel(dX, dY, origin, row, col);

          final int pX = pixel.x;
          final int pY = pixel.y - 2;

          g2dBoard.drawLine(pX+cell[4].x, pY+cell[4].y, pX+cell[5].x, pY+cell[5].y);
          g2dBoard.drawLine(pX+cell[5].x, pY+cell[5].y, pX+cell[0].x, pY+cell[0].y);
          g2dBoard.drawLine(pX+cell[0].x, pY+cell[0].y, pX+cell[1].x, pY+cell[1].y);
          g2dBoard.drawLine(pX+cell[1].x, pY+cell[1].y, pX+cell[2].x, pY+cell[2].y);

          if (!t.onBoard(col+1, row-1))
          { g2dBoard.drawLine(pX+cell[2].x, pY+cell[2].y, pX+cell[3].x, pY+cell[3].y);
          }

          if (!t.onBoard(col, row-1))
          { g2dBoard.drawLine(pX+cell[3].x, pY+cell[3].y, pX+cell[4].x, pY+cell[4].y);
          }
        }
      }
  }

  /**
   * Draws column letters and row numbers along the outer edges of the board. Each set is drawn
   * twice, in hi and then in lo one pixel up and left, so the labels match the embossed grid.
   */
  @Override
  public void drawLabels(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo, final Color hi)
  {
    // Set up the hex geometry.

    TintasBoard.this.prepare(width, height);

    final Point tl = TintasBoard.pixel(dX, dY, origin, rows, -1);
    final Point br = TintasBoard.pixel(dX, dY, origin, -1, cols);
    final Point bl = TintasBoard.pixel(dX, dY, origin, -1, 0);

    int cX = dX / 2;
    int cY = dY * 2 / 3;

    // HORZ

    final String labelsX[] = new String[cols];

    for (int x=0; x<cols; x++)
      labelsX[x] = Character.toString((char) (97 + x));

    Font font = FontUtilities.findBestFontForLabelList(g2dBoard, "Ariel", Font.PLAIN, cX * 2, cY * 2, labelsX);

    Labels.createLabels(g2dBoard, hi, font, cX * 2, cY * 2,
                                              bl.x-(cX/2), bl.y+(cY/2), (cX * 2), 0, 4, cellsPerSide - 1, labelsX.length, labelsX);

    Labels.createLabels(g2dBoard, lo, font, cX * 2, cY * 2,
                                              bl.x-(cX/2) - 1, bl.y+(cY/2) - 1, (cX * 2), 0, 4, cellsPerSide - 1, labelsX.length, labelsX);

    Labels.createLabels(g2dBoard, hi, font, cX * 2, cY * 2,
                                              tl.x+(cX/2), tl.y+(cY/2), (cX * 2), 0, 8, 0, cellsPerSide, labelsX);

    Labels.createLabels(g2dBoard, lo, font, cX * 2, cY * 2,
                                              tl.x+(cX/2) - 1, tl.y+(cY/2) - 1, (cX * 2), 0, 8, 0, cellsPerSide, labelsX);

    // VERT

    final String labelsY[] = new String[rows];

    for (int y=0; y<rows; y++)
      labelsY[y] = Integer.toString(y + 1);

    font = FontUtilities.findBestFontForLabelList(g2dBoard, "Ariel", Font.PLAIN, cX * 2, cY * 2, labelsY);

    Labels.createLabels(g2dBoard, hi, font, cX * 2, cY * 2,
                                              bl.x-2*cX-2, bl.y-cY, cX, -dY, 2, cellsPerSide - 1, labelsY.length, labelsY);

    Labels.createLabels(g2dBoard, lo, font, cX * 2, cY * 2,
                                              bl.x-2*cX-2 - 1, bl.y-cY - 1, cX, -dY, 2, cellsPerSide - 1, labelsY.length, labelsY);

    Labels.createLabels(g2dBoard, hi, font, cX * 2, cY * 2,
                                              br.x+3, br.y-cY, cX, -dY, 1, 0, cellsPerSide, labelsY);

    Labels.createLabels(g2dBoard, lo, font, cX * 2, cY * 2,
                                              br.x+3 - 1, br.y-cY - 1, cX, -dY, 1, 0, cellsPerSide, labelsY);
  }

  /**
   * Creates the pixel positions, which must be indexed as row*cols+col to match the grid order.
   */
  @Override
  public List<XYZ> createPositions(final Topology t, final int width, final int height)
  {
    // Set up the hex geometry.

    TintasBoard.this.prepare(width, height);

    // Create positions

    final List<XYZ> positions = new ArrayList<>();
    Point pixel;

    for (int row = 0; row < rows; row++)
      for (int col = 0; col < cols; col++)
      { if (t.onBoard(col, row))
        { pixel = TintasBoard.pixel(dX, dY, origin, row, col);
          positions.add(new XYZ(pixel.x, pixel.y));
        }
        else
          positions.add(null);
      }

    final int offW = spacing / 2;
    // The 21 side slots form 7 rows by 3 columns, centred vertically on a height of 7 dY, with
    // both axes stepping by dX.
    final int offH = (height / 2) - ((7 * dY) / 2);

    for (int row = 0; row < 7; row++)
      for (int col = 0; col < 3; col++)
      { positions.add(new XYZ(offW + (dX * col), offH + (dX * row)));
      }

    return positions;
  }
}
