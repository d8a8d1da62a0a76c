package game.nick_bentley.carnivores;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.utility.ResourceUtilities;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

import world.board.skin.HexHexBoard;

/**
 * The board graphics for "Carnivores"
 */

public class CarnivoresBoard extends HexHexBoard {

    private String boardImage;

    /**
     * Overridden to compute the spacing, grid origin and frame corners
     * for this board.
     *
     * @param width
     * @param height
     */
    @Override
    protected void prepare(int width, int height) {
        // The board is fitted in the smaller of width and height, with an eighth of that kept as
        // margin on each side.
        int maxFit = Math.min(width, height);
        int marginOuter = maxFit / 8;
        int sz = maxFit - 2 * marginOuter;
        //  the "cell size" used for grid/tokens
        //  is also used for the positions of the corners
        spacing = (int)(sz / (cols + 0.5)) / 2 * 2 + 1;
        //  mid-point of the board
        Point mid = new Point();
        mid.setLocation(width / 2, height / 2);
        // The unit is rounded down to an even number, so halving it later stays exact; e.g. maxFit
        // 800 and rows 9 gives 0.75*600/11 = 40.9, so 40.
        int u = (int)(0.75 * (maxFit - 2*marginOuter) / (rows+2)) / 2 * 2;  //  multiples of 2
        // The horizontal step is the unit times the square root of three, made even; with u 40
        // this is 69, then 68.
        dX = (int) (u * Math.sqrt(3)) / 2 * 2;                              //  multiples of 2
        // The vertical step is one and a half units made even; with u 40 this is 60.
        dY =  u * 3/2 / 2 * 2;                                                //  ditto
        //  recalculate to place the board
        int oX = mid.x - (cellsPerSide + cellsPerSide/2 - 1) * dX;
        int oY = mid.y + (cellsPerSide-1)*dY;
        origin = new Point(oX, oY);    // base pixel coords of the grid
        //  corners
        frame = new Point[6];
        // Rows and columns of -1 and rows or 2*cellsPerSide-1 lie just outside the grid, giving
        // the six outer corners.
        frame[0] = pixel(dX, dY, origin, rows, -1);
        frame[1] = pixel(dX, dY, origin, rows, cellsPerSide-1);
        frame[2] = pixel(dX, dY, origin, cellsPerSide-1, 2*cellsPerSide-1);
        frame[3] = pixel(dX, dY, origin, -1, 2*cellsPerSide-1);
        frame[4] = pixel(dX, dY, origin, -1, cellsPerSide-1);
        frame[5] = pixel(dX, dY, origin, cellsPerSide-1, -1);
    }

    /**
     * The cell size for the piece sprites.
     *
     * @param topology
     * @param width
     * @param height
     * @return
     */
    @Override
    public int cellSize(Topology topology, int width, int height) {
        int maxFit = Math.min(width, height);
        int marginOuter = maxFit / 8;
        int u = (int)(0.75 * (maxFit - 2*marginOuter) / (rows+2)) / 2 * 2;  //  multiples of 2
        // The sprite size uses the same even unit as prepare, so pieces scale with the drawn grid.
        int size = (int)(1.65 * u);
        return size;
    }

    @Override
    public BufferedImage drawTable(Topology t, int width, int height, Color lo, Color hi) {
        try {
            URL url = ResourceUtilities.locateResource(getClass(), boardImage);
            BufferedImage imgBitmap = ImageIO.read(url);
            // PAD keeps the aspect ratio of the picture and fills the remaining space.
            return ImageProcessing.scaledImage(imgBitmap, width, height, ImageProcessing.Fit.PAD);
        } catch (IOException e) {
            e.printStackTrace();
            // A picture that cannot be read is reported and null is returned, leaving no table
            // image.
            return null;
        }
    }

    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) {
        //  nothing to draw
    }

    /**
     * Creates the grid for hexagonal cells.
     */
    @Override
    public void drawGrid(Graphics2D g2dBoard, Topology t, int width, int height,
                          Color lo, Color hi) {
        // dX, dY and origin come from prepare, so it runs before any corner is worked out.
        prepare(width, height);
        //  pick suitable strokes and colours
        int cX = dX/2;
        // The corner offsets are half the horizontal step and two thirds of the vertical step,
        // giving pointy-topped hexagons.
        int cY = dY*2/3;
        Stroke stroke = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        g2dBoard.setStroke(stroke);
        Point [] cell = new Point [6];
        cell[0] = new Point(0,    -cY);
        cell[1] = new Point(cX,  -cY/2);
        cell[2] = new Point(cX, cY/2);
        cell[3] = new Point(0,    cY);
        cell[4] = new Point(-cX, cY/2);
        cell[5] = new Point(-cX, -cY/2);
        int pX, pY;
        //  create an engraved effect -- draw a light coloured shadow first
        g2dBoard.setPaint(hi);
        //  top and bottom edges overlapping by column
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < cols; col++)
                //  only cells on the board are permitted
                if (t.onBoard(col, row)) {
                    Point p = pixel(dX, dY, origin, row, col);
                    // The light pass sits one pixel right and one pixel up from the cell centre,
                    // while the dark pass is two up, so both colours show and look engraved.
                    pX = p.x + 1;
                    pY = p.y - 1;
                    //  these are the corners shared with height and height-1 cells (ie 3 diagonals)
                    g2dBoard.drawLine(pX + cell[4].x, pY + cell[4].y, pX + cell[5].x, pY + cell[5].y);
                    g2dBoard.drawLine(pX + cell[5].x, pY + cell[5].y, pX + cell[0].x, pY + cell[0].y);
                    g2dBoard.drawLine(pX + cell[0].x, pY + cell[0].y, pX + cell[1].x, pY + cell[1].y);
                    //  right edge
                    g2dBoard.drawLine(pX + cell[1].x, pY + cell[1].y, pX + cell[2].x, pY + cell[2].y);
                    //  if nowhere on rhs, add the the last line
                    if (!t.onBoard(col+1, row-1))
                        g2dBoard.drawLine(pX + cell[2].x, pY + cell[2].y, pX + cell[3].x, pY + cell[3].y);
                    //  if on last row of hex, add the bottom line
                    if (!t.onBoard(col, row-1))
                        g2dBoard.drawLine(pX + cell[3].x, pY + cell[3].y, pX + cell[4].x, pY + cell[4].y);
                }
        //  now draw the "lo" colours in 1 pixel further up
        g2dBoard.setPaint(lo);
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < cols; col++)
                //  on board
                if (t.onBoard(col, row)) {
                    Point p = pixel(dX, dY, origin, row, col);
                    pX = p.x;
                    pY = p.y - 2;
                    //  these are the corners shared with height and height-1 cells (ie 3 diagonals)
                    g2dBoard.drawLine(pX + cell[4].x, pY + cell[4].y, pX + cell[5].x, pY + cell[5].y);
                    g2dBoard.drawLine(pX + cell[5].x, pY + cell[5].y, pX + cell[0].x, pY + cell[0].y);
                    g2dBoard.drawLine(pX + cell[0].x, pY + cell[0].y, pX + cell[1].x, pY + cell[1].y);
                    //  right edge
                    g2dBoard.drawLine(pX + cell[1].x, pY + cell[1].y, pX + cell[2].x, pY + cell[2].y);
                    //  if nowhere on rhs, add the the last line
                    if (!t.onBoard(col+1, row-1))
                        g2dBoard.drawLine(pX + cell[2].x, pY + cell[2].y, pX + cell[3].x, pY + cell[3].y);
                    //  if on last row of hex, add the bottom line
                    if (!t.onBoard(col, row-1))
                        g2dBoard.drawLine(pX + cell[3].x, pY + cell[3].y, pX + cell[4].x, pY + cell[4].y);
                }
    }

    @Override
    public void init(Object resolver, Object json) {
        super.init(resolver, json);
        // Without a boardImage entry the picture defaults to carnivores.png.
        this.boardImage = JSONUtilities.findString(json, "boardImage", "carnivores.png");
    }

    /**
     * Define the corner positions for this board.
     *
     * @param t
     * @param width
     * @param height
     * @return
     */
    @Override
    public List<XYZ> createPositions(Topology t, int width, int height) {
        List<XYZ> positions = super.createPositions(t,  width, height);
        int size = Math.min(width, height);
        // The four corner points sit one spacing inside the centred square of side min(width,
        // height).
        int x1 =  (width-size)/2 + spacing;
        int y1 = (height-size)/2 + spacing;
        //  add in 4 more points to the corners
        positions.add(new XYZ(x1, y1));
        positions.add(new XYZ(width-x1, height-y1));
        positions.add(new XYZ(x1, height-y1));
        positions.add(new XYZ(width-x1, y1));
        return positions;
    }

}
