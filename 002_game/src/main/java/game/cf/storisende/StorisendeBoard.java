/*
 * Lays out a hexagonal board whose rows shift half a cell to the right per row, then paints it: a
 * water background image, two-tone hex outlines, letter and number labels, coloured edge lines,
 * and the pixel centre of each cell. prepare turns the topology and target size into the shared
 * fields dX, dY, origin and cached. calculateOrigin maps a (row, column) pair to a pixel through
 * those fields. cellSize, drawGrid, drawLabels, drawSides and createPositions each call prepare
 * first, so each works from the size it was just given, and the rows and cols fields bound every
 * loop.
 */
package game.cf.storisende;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import world.board.skin.BaseBoardSkin;
import world.board.skin.components.Labels;

public class StorisendeBoard extends BaseBoardSkin {

    /**
     * Horizontal distance in pixels between neighbouring cell centres in one row (dX) and vertical
     * distance between rows (dY); prepare rounds both to even numbers.
     */
    int dX, dY;
    /**
     * Pixel centre of the cell at row 0, column 0, which lies near the bottom-left of the drawn
     * board because rows climb upward on screen.
     */
    Point origin;
    /**
     * Pixel points just outside the board's four corners, in the order top-left, top-right,
     * bottom-right, bottom-left, which drawSides joins into the outline.
     */
    Point[] cached;
    /**
     * One entry per cell index; non-zero entries mark the cells prepare must fit on screen, and
     * null selects whole-board layout.
     */
    int[] zoomZone;

    /**
     * Leaves zoomZone null, so prepare fits the whole board.
     */
    public StorisendeBoard() {}

    public StorisendeBoard(int[] zoomZone) {
        // A copy is kept so later writes to the caller's array cannot change the layout.
        this.zoomZone = zoomZone.clone();
    }

    /**
     * Example with dX 20, dY 16 and origin (100, 300): row 2, column 3 gives x = 100 + 60 + 20 =
     * 180 and y = 300 - 32 = 268. The half-cell shift is dX*row/2 with the division last, so an
     * odd dX on an odd row truncates. Row or column -1, or rows or cols, give points just outside
     * the board.
     */
    private static Point calculateOrigin(int dX, int dY, Point origin, int row, int col) {
        int x = origin.x + dX*col + dX*row/2;
        int y = origin.y - dY*row;
        return new Point(x, y);
    }

    /**
     * Works out the cell spacing (dX, dY) and the pixel origin of cell (0,0).
     *
     * A cell at column c and row r is drawn at X = origin.x + c*dX + r*dX/2 and
     * Y = origin.y - r*dY, so rows go up the screen while screen Y goes down.
     */
    private void prepare(Topology topology, int width, int height) {

        // Two different modes: one for where we are drawing 'zoomed', then we know the sections
        // we are going to draw. Another when we are drawing the whole board, and [potentially] need
        // to squeeze it onto a small screen.
        if (zoomZone != null) {
            double maxX = Double.MIN_VALUE;
            double minX = Double.MAX_VALUE;
            double maxY = Double.MIN_VALUE;
            double minY = Double.MAX_VALUE;
            int minC = Integer.MAX_VALUE;
            int maxC = Integer.MIN_VALUE;
            int minC2 = Integer.MAX_VALUE;
            int maxC2 = Integer.MIN_VALUE;
            int minR = Integer.MAX_VALUE;
            int maxR = Integer.MIN_VALUE;
            // Each flagged cell is placed on an ideal lattice one unit per cell, x = column +
            // row/2 and y = row * sqrt(3)/2, so the min/max pairs give the zone's true extent;
            // minC and maxC use integer row/2 instead and count the whole-cell columns the zone
            // spans.
            for (int i=0; i<zoomZone.length; ++i) {
                if (zoomZone[i] != 0) {
                    int[] coords = topology.getCell(i).gridPos;
                    double x = coords[0] + (double)coords[1]/2;
                    double y = (double)coords[1]*Math.sqrt(3)/2.0;
                    maxX = Math.max(maxX, x);
                    minX = Math.min(minX, x);
                    maxY = Math.max(maxY, y);
                    minY = Math.min(minY, y);

                    maxC = Math.max(maxC, coords[0] + coords[1]/2);
                    minC = Math.min(minC, coords[0] + coords[1]/2);
                    maxC2 = Math.max(maxC2, coords[0]);
                    minC2 = Math.min(minC2, coords[0]);
                    maxR = Math.max(maxR, coords[1]);
                    minR = Math.min(minR, coords[1]);
                }
            }


            double extentX = maxX - minX;
            double extentY = maxY - minY;
            // Pixels per lattice unit that let both extents fit, then shrunk by 5%. Example:
            // extents 4 by 3.46 in an 800 by 600 area give min(200, 173.4) = 173.4, then 164.7. If
            // every flagged cell shares one row, extentY is zero, height / 0.0 is infinite and the
            // width alone decides.
            double scale = Math.min(width / extentX, height / extentY);

            scale *= .95;

            // The scaled width is shared among the column steps and rounded down to even: 164.7 *
            // 4 / 5 columns = 131.8, so dX is 130. dY works out to dX * sqrt(3)/2, the row pitch
            // of regular hexagons: 130 gives 112.58, rounded to 112.
            dX = ((int) (scale * extentX / (maxC - minC + 1)) / 2 * 2);
            dY = (int) ((double) dX / Math.sqrt(3.0d) * 3.0d / 2.0d) / 2 * 2;

            // Pixel footprint of the zone; half of what is left over on each axis becomes the
            // margin offX or offY, centring it.
            int boardWidth = dX * (maxC - minC + 1);
            int boardHeight = dY * (maxR - minR + 1);

            int offX = (width - boardWidth) / 2;
            int offY = (height - boardHeight) / 2;

            // Column minC lands half a cell inside the left margin. Screen Y runs down while rows
            // run up, so oY starts at the bottom margin and moves down by minR rows, leaving row
            // minR half a row above that margin.
            int oX = (offX - minC * dX + dX/2);
            int oY = height - offY + minR * dY - dY/2;

            origin = new Point(oX, oY);

            // Printed to standard output on every prepare call in zoom mode.
            System.out.println(new StringBuilder("C:(").append(minC).append("-").append(maxC).append("), ").append("w=").append(width)
                    .append(", dX=").append(dX)
                    .append(", dY=").append(dY)
                    .append(", offX=").append(offX)
                    .append(", offY=").append(offY)
                    .append(", oX=").append(oX)
                    .append(", oY=").append(oY)
                    .toString());
        }
        else {
            // Just squeeze the board onto the given width.
            int maxFit = Math.min(width * 2 / 3, height);
            // maxFit is the smaller of two thirds of the width and the height; one twelfth of it
            // is kept clear on each side.
            int marginOuter = maxFit / 12;
            int sz = maxFit - 2 * marginOuter;

            int spacing = (int) ((double) sz / (cols + 0.5)) / 2 * 2 + 1;
            sz = spacing * cols + spacing / 2;
            Point mid = new Point();
            mid.setLocation(width / 2, height / 2);

            // u is the hexagon side: three quarters of the usable size shared over rows + 2,
            // rounded down to even. dX = u*sqrt(3) is the across-flats width and dY = 1.5u the row
            // pitch, both made even. Example: 900 by 600 with 11 rows gives maxFit 600, margin 50,
            // u = 28, dX = 48, dY = 42.
            int u= (int)(0.75* (maxFit - 2 * marginOuter)/(rows+2))/2*2;
            dX =  (int)(u* Math.sqrt(3))/2*2;
            dY = u*3/2/2*2;

            // The shifted board is about cols + (rows-1)/2 cells wide, so origin sits half that
            // left of the centre, less a quarter cell; row 0 sits (rows-1)/2 rows below the centre
            // so the rows straddle it.
            int oX = mid.x - (cols+(rows-1)/2)/2*dX - dX / 4;
            int oY = mid.y + (rows-1)/2*dY;


            origin = new Point(oX, oY);
        }

        // Row -1, row rows, column -1 and column cols are each one step beyond the board, so these
        // four points frame it.
        cached = new Point[4];
        cached[0] = calculateOrigin(dX, dY, origin, rows, -1);
        cached[1] = calculateOrigin(dX, dY, origin, rows, cols);
        cached[2] = calculateOrigin(dX, dY, origin, -1, cols);
        cached[3] = calculateOrigin(dX, dY, origin, -1, -1);
    }

    @Override
    /** For the storisende, we know exactly how big the cells should be**/
    public int cellSize(Topology topology, int width, int height) {
        // Computes the whole layout as a side effect and reports dX, the centre-to-centre distance
        // within a row.
        prepare(topology, width, height);
        return dX;
    }

    @Override
    protected BufferedImage drawTable(Topology topology, int width, int height, Color colorLo, Color colorHi) {
        // Fills the image with one flat colour; colorLo and colorHi play no part here.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        g2d.setColor(Colours.AQUA.getColour());
        g2d.fillRect(0, 0, width, height);
        return image;
    }

    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology topology, int width, int height, Color colorLo, Color colorHi) {

        try {
            // The image is read and scaled again on every call. ImageIO.read gives null for data
            // it cannot decode, and then nothing is drawn; read errors are printed and also leave
            // the board undrawn.
            URL url = ResourceUtilities.locateResource( getClass(), "water_background_2.gif" );
            BufferedImage imgBitmap = ImageIO.read(url);
            if (imgBitmap == null) {
                System.err.println("Could not load resource " + url.toString());
                return;
            }
            BufferedImage scaled = ImageProcessing.scaledImage(ImageProcessing.awaitLoad(imgBitmap), width, height, ImageProcessing.Fit.TRUNCATE);
            g2dBoard.drawImage(scaled, 0, 0, null);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void drawGrid(Graphics2D g2dBoard, Topology topology, int width, int height, Color colorLo, Color colorHi) {
        prepare(topology, width, height);

        // cX is half the across-flats width and cY = 2dY/3 is the hexagon side, since dY is 1.5
        // sides: dY 42 gives cY 28.
        int cX = dX/2;
        int cY = dY*2/3;

        // Hexagon corners relative to the cell centre, clockwise on screen from the top.
        Point[] p = new Point[6];
        p[0] = new Point(0, -cY);
        p[1] = new Point(cX, -cY/2);
        p[2] = new Point(cX, cY/2);
        p[3] = new Point(0, cY);
        p[4] = new Point(-cX, cY/2);
        p[5] = new Point(-cX, -cY/2);

        // First pass, offset by (1,-1).
        g2dBoard.setPaint(colorHi);
        // Each on-board cell draws its four upper edges, from the left corner p4 over the top to
        // the right corner p2; the two lower edges are left to neighbours whose upper edges cover
        // them.
        for (int r=0; r<rows; ++r) {
            for (int c=0; c<cols; ++c) {
                if (topology.onBoard(c, r)) {
                    Point p0 = calculateOrigin(dX, dY, origin, r,c);
                    int xo = p0.x + 1;
                    int yo = p0.y - 1;
                    g2dBoard.drawLine(xo + p[4].x, yo + p[4].y, xo + p[5].x, yo + p[5].y);
                    g2dBoard.drawLine(xo + p[5].x, yo + p[5].y, xo + p[0].x, yo + p[0].y);
                    g2dBoard.drawLine(xo + p[0].x, yo + p[0].y, xo + p[1].x, yo + p[1].y);
                    g2dBoard.drawLine(xo + p[1].x, yo + p[1].y, xo + p[2].x, yo + p[2].y);
                    // Lower edges are only drawn where no neighbouring cell draws them.
                    if (!topology.onBoard(c +1, r -1)) {
                        g2dBoard.drawLine(xo + p[2].x, yo + p[2].y, xo + p[3].x, yo + p[3].y);
                    }
                    if (!topology.onBoard(c, r -1)) {
                        g2dBoard.drawLine(xo + p[3].x, yo + p[3].y, xo + p[4].x, yo + p[4].y);
                    }
                }
            }
        }

        // Second pass, offset by (0,-2).
        g2dBoard.setPaint(colorLo);
        // Repeats the first pass in colorLo one pixel left of it and one pixel higher, so each
        // edge shows as two lines in the two colours.
        for (int r=0; r<rows; ++r) {
            for (int c=0; c<cols; ++c) {
                if (topology.onBoard(c, r)) {
                    Point p0 = calculateOrigin(dX, dY, origin, r,c);
                    int xo = p0.x;
                    int yo = p0.y - 2;
                    g2dBoard.drawLine(xo + p[4].x, yo + p[4].y, xo + p[5].x, yo + p[5].y);
                    g2dBoard.drawLine(xo + p[5].x, yo + p[5].y, xo + p[0].x, yo + p[0].y);
                    g2dBoard.drawLine(xo + p[0].x, yo + p[0].y, xo + p[1].x, yo + p[1].y);
                    g2dBoard.drawLine(xo + p[1].x, yo + p[1].y, xo + p[2].x, yo + p[2].y);
                    // Lower edges are only drawn where no neighbouring cell draws them.
                    if (!topology.onBoard(c +1, r -1)) {
                        g2dBoard.drawLine(xo + p[2].x, yo + p[2].y, xo + p[3].x, yo + p[3].y);
                    }
                    if (!topology.onBoard(c, r -1)) {
                        g2dBoard.drawLine(xo + p[3].x, yo + p[3].y, xo + p[4].x, yo + p[4].y);
                    }
                }
            }
        }

    }

    @Override
    public void drawLabels(Graphics2D g2dBoard, Topology topology, int width, int height, Color colorDk, Color colorLt) {
        prepare(topology, width, height);

        int cX = dX/2;
        int cY = dY*2/3;

        // Mark the cells at the borders.
        Point tl = calculateOrigin(dX, dY, origin, rows, -1);
        Point br = calculateOrigin(dX, dY, origin, -1, cols);
        Point bl = calculateOrigin(dX, dY, origin, -1, 0);

        // Column letters count up from 'a'; past 26 columns they run on into the characters after
        // 'z'.
        String[] chars = new String[cols];
        for (int i=0; i<cols; ++i) {
            char a = (char)('a'+i);
            chars[i] = Character.toString(a);
        }
        // One font is chosen for all letters against a box one cell wide and 2*cY high; the search
        // is repeated below for the row numbers.
        Font f = FontUtilities.findBestFontForLabelList(g2dBoard, "Ariel", Font.PLAIN, 2*cX, 2*cY, chars);

        // Column letters along the bottom and top.
        Labels.createLabels(g2dBoard, colorLt, f, 2*cX, 2*cY, bl.x - cX/2, bl.y + cY/2, 2*cX, 0, 4, chars);
        // Each label row is drawn in colorLt and again in colorDk one pixel up and left; the
        // bottom row is placed from bl and the top row from tl, with 2*cX, the column spacing,
        // passed in.
        Labels.createLabels(g2dBoard, colorDk, f, 2*cX, 2*cY, bl.x - cX/2 - 1, bl.y + cY/2 - 1, 2*cX, 0, 4, chars);
        Labels.createLabels(g2dBoard, colorLt, f, 2*cX, 2*cY, tl.x + cX/2, tl.y + cY/2, 2*cX, 0, 8, chars);
        Labels.createLabels(g2dBoard, colorDk, f, 2*cX, 2*cY, tl.x + cX/2 - 1, tl.y + cY/2 - 1, 2*cX, 0, 8, chars);

        String[] nums = new String[rows];
        for (int i=0; i<rows; ++i) {
            nums[i] = Integer.toString(i+1);
        }
        f = FontUtilities.findBestFontForLabelList(g2dBoard, "Ariel", Font.PLAIN, 2*cX, 2*cY, nums);

        // Row numbers along the left and right edges.
        Labels.createLabels(g2dBoard, colorLt, f, 2*cX, 2*cY, bl.x - 2*cX - 2, bl.y - cY, cX, -dY, 2, nums);
        // Row numbers start at 1. The (cX, -dY) pair passed here matches how calculateOrigin moves
        // one row up, half a cell right and dY higher, and the right-hand numbers are placed from
        // br plus three pixels.
        Labels.createLabels(g2dBoard, colorDk, f, 2*cX, 2*cY, bl.x - 2*cX - 2 - 1, bl.y - cY - 1, cX, -dY, 2, nums);
        Labels.createLabels(g2dBoard, colorLt, f, 2*cX, 2*cY, br.x + 3, br.y - cY, cX, -dY, 1, nums);
        Labels.createLabels(g2dBoard, colorDk, f, 2*cX, 2*cY, br.x + 3 - 1, br.y - cY - 1, cX, -dY, 1, nums);


    }

    /**
     * Draws nothing for this board.
     */
    @Override
    public void drawHandicaps(Graphics2D g2dBoard, Topology topology, int width, int height, Color colorLo, Color colorHi) {
    }

    @Override
    public void drawSides(Graphics2D g2dBoard, Topology topology, int width, int height, Color colorLo, Color colorHi) {
        // prepare refreshes cached for this size. The 9-pixel stroke with round caps and joins
        // makes the four lines meet in rounded corners, and it stays set on g2dBoard after return.
        prepare(topology, width, height);
        // White along the top and bottom edges, black along the left and right edges, rounded.

        Stroke round = new BasicStroke(9.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        g2dBoard.setStroke(round);

        g2dBoard.setPaint(Color.WHITE);
        g2dBoard.drawLine(cached[0].x, cached[0].y, cached[1].x, cached[1].y);
        g2dBoard.drawLine(cached[2].x, cached[2].y, cached[3].x, cached[3].y);
        g2dBoard.setPaint(Color.BLACK);
        // cached[3] to cached[0] runs up the left side, and cached[1] to cached[2] runs down the
        // right side.
        g2dBoard.drawLine(cached[3].x, cached[3].y, cached[0].x, cached[0].y);
        g2dBoard.drawLine(cached[1].x, cached[1].y, cached[2].x, cached[2].y);
    }


    @Override
    public List<XYZ> createPositions(Topology topology, int width, int height) {
        // Rows are walked from 0 upward with every column inside each, so cell (c, r) sits at
        // index r*cols + c. Off-board cells hold null so the indices still line up with that
        // numbering, and readers must skip those nulls.
        prepare(topology, width, height);

        List<XYZ> result = new ArrayList<>();
        for (int r=0; r<rows; ++r) {
            for (int c=0; c<cols; ++c) {
                if (topology.onBoard(c, r)) {
                    Point p = calculateOrigin(dX, dY, origin, r,c);
                    result.add(new XYZ(p.x, p.y));
                } else {
                    result.add(null);
                }
            }
        }
        return result;
    }


}
