/*
 * Draws a rectangular board whose pieces sit on line intersections, and maps each intersection to
 * a clickable pixel position. cellSize picks an odd spacing that fits the surface, and prepare
 * turns it into the shared fields spacing, sW, sH, offsetX, offsetY, marginX and marginY. Each
 * drawing method and createPositions calls prepare first, so those fields always match the width
 * and height it was given. The grid, hoshi dots and click positions all start at offset plus
 * margin, so what is drawn lines up with where clicks land.
 */
package game.GoRoGo;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.WoodTexture;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.RectangleBoard;
import world.board.skin.components.Cells;
import world.board.skin.components.Labels;

/**
 * This class controls how graphics will be drawn.
 */

public class GoRoGoBoard extends RectangleBoard {

    /**
     * Computes the largest cell size that allows the entire board to be painted, given the surface height and width.
     */
    @Override
    public int cellSize(Topology topology, int width, int height) {
        final int r = topology.dimensions()[1];
        final int c = topology.dimensions()[0];
        // The board gets c+0.5 cells' worth of room. The spacing is truncated to an even number,
        // then one is added, so it is always odd. Example: width 500 and c=5 give 500/5.5=90.9,
        // then 90, then 91.
        final int spacingX = ((int) ((double) width / (c + 0.5))) / 2 * 2 + 1;
        final int spacingY = ((int) ((double) height / (r + 0.5))) / 2 * 2 + 1;

        // The smaller spacing wins, so the board fits both ways. For a 500x400 surface on a 5x5
        // board, the height gives 73, and that is used.
        return Math.min(spacingX,spacingY);
    }

    /* ----- Prepare constants for painting ----- */

    @Override
    public void prepare(final Topology t, int width, int height)
    {
        this.spacing=cellSize(t,width,height);
        this.sW = this.spacing * this.cols;
        this.sH = this.spacing * this.rows;
        // These offsets centre the board. With spacing 73 and 5 columns, sW=365, and a width of
        // 500 gives offsetX=(500-365)>>1=67.
        this.offsetX = (width-this.sW)>>1;
        this.offsetY = (height-this.sH)>>1;
        // A half-cell margin puts each intersection at the centre of its cell square, so the outer
        // lines sit half a cell inside the wood edge.
        this.marginX=spacing/2;
        this.marginY=spacing/2;
    }

    @Override
    public void drawBoard(final Graphics2D g2dBoard, final Topology t,
                          int width, int height, final Color rimC, final Color bgC)
        {
            // The texture covers exactly cols×rows cells at the centred offset, and it must be
            // computed after prepare has refreshed sW and sH.
            this.prepare(t,width,height);
            final BufferedImage imgWood = new WoodTexture(this.sW, this.sH, rimC, bgC);
            g2dBoard.drawImage(imgWood, this.offsetX, this.offsetY, null);
        }

	@Override
	public void drawGrid(final Graphics2D g2dBoard, final Topology topology,
                         int width, int height, final Color line, final Color dot)
        {
            prepare(topology,width,height);

            // Line and dot widths scale with spacing. Spacing 73 gives a 4-pixel line and a
            // 9-pixel dot.
            final int lineW = spacing / 16;
            final int dotW = spacing / 8;
            // The lines run from the first intersection to the last, so they never reach into the
            // margin.
            int minX = this.offsetX+marginX; int minY = this.offsetY+marginY;
            int maxX = minX + (this.cols - 1) * this.spacing; int maxY = minY + (this.rows - 1) * this.spacing;

            for (int n = 0; n < this.cols; n++)
                {
                    int x = minX + n * this.spacing;
                    ImageProcessing.drawWithGlowingOutline(g2dBoard, line,
                                      new Line2D.Double(x, minY, x, maxY), 1, lineW, 2);
                }
            for (int n = 0; n < this.rows; n++)
                {
                    int y = minY + n * this.spacing;
                    ImageProcessing.drawWithGlowingOutline(g2dBoard, line,
                                      new Line2D.Double(minX, y, maxX, y), 1, lineW, 2);
                }
            for (int r = 0; r < this.rows; r++)
                {
                    for (int c = 0; c < this.cols; c++)
                        {
                            int x = minX + c * spacing;
                            int y = minY + r * spacing;
                            // Each dot is filled with the current paint and then outlined like the
                            // lines, so it keeps the same glow.
                            g2dBoard.fillOval(x - dotW / 2, y - dotW / 2, dotW, dotW);
                            ImageProcessing.drawWithGlowingOutline(g2dBoard, line,
                                       new Ellipse2D.Double(x - dotW / 2, y - dotW / 2, dotW, dotW), 1, lineW, 2);
                        }
                }
        }

    @Override
    public void drawLabels(final Graphics2D g2dBoard, final Topology topology,
                           int width, int height, final Color rimC, final Color bgC)
        {
            prepare(topology,width,height);
            // Both label passes start on the first intersection row and end at the last
            // intersection column. The first pass starts x at the first intersection, and the
            // second starts it at the board's left edge.
            int mX=offsetX+marginX;
            int mY=offsetY+marginY;
            int mXi=mX + (this.cols - 1) * this.spacing;
            Labels.labelSquareGrid(g2dBoard,this.spacing,this.spacing,this.cols,this.rows,48,mX,mY,mXi,height-offsetY+spacing/2+3);
            Labels.labelSquareGrid(g2dBoard,this.spacing,this.spacing,this.cols,this.rows,192,offsetX,mY,mXi,height-offsetY-marginY+spacing/2+3);
        }

    /**
     * Handicap (HOSHI) dots on the board; nothing is drawn on boards with more than four rows.
     */
    @Override
    public void drawHandicaps(final Graphics2D g2dBoard, final Topology topology,
                              int width, int height, final Color line, final Color dot)
        {
            // Boards taller than four rows return before prepare, so nothing is drawn.
            if (this.rows > 4) return;
            prepare(topology,width,height);
            int x, y, r = spacing / 16;
            if ((this.cols & 1) == 1) // odd-numbered boards have a center hoshi dot.
                {
                    // The centre dot is placed using cols/2 for both x and y.
                    x = offsetX+marginX+(this.cols / 2) * this.spacing;
                    y = offsetY+marginY+(this.cols / 2) * this.spacing;
                    g2dBoard.setPaint(line);
                    g2dBoard.fillArc(x - r, y - r, 2 * r + 1, 2 * r + 1, 0, 360);
                }
            if (this.rows > 8)
                {
                    final int dotOff = this.cols / 4;
                    g2dBoard.setPaint(line);
                    x = offsetX+marginX+dotOff * this.spacing;
                    y = offsetY+marginY+dotOff * this.spacing;
                    g2dBoard.fillArc(x - r, y - r, 2 * r + 1, 2 * r + 1, 0, 360);
                    x = offsetX+marginX+(this.cols - 1 - dotOff) * this.spacing;
                    y = offsetY+marginY+dotOff * this.spacing;
                    g2dBoard.fillArc(x - r, y - r, 2 * r + 1, 2 * r + 1, 0, 360);
                    x = offsetX+marginX+dotOff * this.spacing;
                    y = offsetY+marginY+(this.rows - 1 - dotOff) * this.spacing;
                    g2dBoard.fillArc(x - r, y - r, 2 * r + 1, 2 * r + 1, 0, 360);
                    x = offsetX+marginX+(this.cols - 1 - dotOff) * this.spacing;
                    y = offsetY+marginY+(this.rows - 1 - dotOff) * this.spacing;
                    g2dBoard.fillArc(x - r, y - r, 2 * r + 1, 2 * r + 1, 0, 360);
                }
        }

	/**
     * Create and return a list of XYZ, to identify the exact location (in pixels) of each clickable cell.
     */
    @Override
    public List<XYZ> createPositions(final Topology topology,
                                     int W, int H)
        {
            List<XYZ> pmap = new ArrayList<>();
            prepare(topology,W,H);
            // Cells are generated from the same origin and spacing as drawGrid. Calling prepare
            // with W and H beforehand keeps the click map aligned with the drawn intersections for
            // that surface size.
            Cells.generateCells(pmap, topology,
                    this.offsetX+this.marginX, this.offsetY+this.marginY,
                    W, H, this.spacing, true);
            return pmap;
        }
}
