/*
 * Lays out and paints a board whose cells sit on a square grid that is then turned and stretched
 * about the board centre by a fixed matrix. prepare derives an odd cell spacing and centring
 * offsets from the image size; createPositions runs it and maps each cell index through calcPos,
 * and drawGrid and drawInnerLabels read those positions from posns. drawGrid paints each live cell
 * as a diamond from getRectangle, whose corners pass through the same matrix so cells line up with
 * the moved grid, and joins neighbouring cell centres with lines.
 */
package game.walton.dale.muster;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.RectangleBoard;

/**
 * Board skin for Muster.
 * <p>
 * Deals with everything related to board rendering.
 */
public class MMBoard extends RectangleBoard
{
    private static final Color SQUARE_COLOUR = new Color(236, 231, 206);
    private static final Color LINE_COLOUR = new Color(214, 207, 182);

    @Override
    public int cellSize(Topology topology, int width, int height)
    {
        int rs = topology.dimensions()[1];
        int cs = topology.dimensions()[0];
        int mx = marginX(topology, width, height);
        int my = marginY(topology, width, height);

        // Spacing that fits the width with room for an extra half cell; dividing by 2, multiplying
        // by 2 and adding 1 makes it odd, so each cell has a centre pixel. For example 800 spare
        // pixels over 10 columns gives 800/10.5 = 76.19, truncated to 76, then 77.
        int spacingX = (int) ((width - mx) / (cs + 0.5)) / 2 * 2 + 1;
        int spacingY = (int) ((height - my) / (rs + 0.5)) / 2 * 2 + 1;
        // The smaller spacing keeps the grid inside both dimensions.
        return Math.min(spacingX, spacingY);
    }

    @Override
    protected void prepare(Topology t, int width, int height)
    {
        this.spacing = cellSize(t, width, height);
        // Grid footprint is whole cells plus half a cell of slack, matching the +0.5 in cellSize;
        // the offsets below centre that footprint in the image.
        this.sW = spacing * cols + (spacing / 2);
        this.sH = spacing * rows + (spacing / 2);
        this.offsetX = (width - sW) >> 1;
        this.offsetY = (height - sH) >> 1;
        this.marginX = spacing / 4;
        this.marginY = spacing / 4;
    }

    @Override
    protected XYZ calcPos(int width, int height, int col, int row)
    {
        int x = offsetX + marginX + col * spacing + spacing / 2;
        // Rows count upward from the bottom edge, so row 0 is the lowest one.
        int y = height - offsetY - marginY - row * spacing - spacing / 2 - 1;
        // transform the grid position about the centre of the board
        double cos = 1 / Math.sqrt(3);
        // These are not a unit pair: (1/√3)² + (2/√3)² = 5/3, so the transform turns points by
        // about 63.4° and also scales their distance from the centre by √(5/3) ≈ 1.29.
        double sin = 2 / Math.sqrt(3);
        double x1 = x - (width / 2);
        double y1 = y - (height / 2);
        double temp_x1 = x1 * cos - y1 * sin;
        double temp_y1 = x1 * sin + y1 * cos;
        x = (int) (temp_x1 + (width / 2));
        y = (int) (temp_y1 + (height / 2));

        return new XYZ(x, y);
    }

    @Override
    protected List<XYZ> createPositions(Topology t, int width, int height)
    {
        List<XYZ> positions = new ArrayList<>();
        // prepare must run first because calcPos reads the spacing, offsets and margins it sets.
        this.prepare(t, width, height);

        for (int cell = 0; cell < t.cellCount(); cell++)
        {
            // Cells are numbered row by row, so with 9 columns cell 20 is column 2, row 2; every
            // index below cellCount gets a position, live or not.
            int col = cell % cols;
            int row = cell / cols;
            positions.add(calcPos(width, height, col, row));
        }
        return positions;
    }

    @Override
    protected BufferedImage drawTable(Topology t, int width, int height, Color lo, Color hi)
    {
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();
        g2d.setColor(new Color(249, 246, 228));
        g2d.fillRect(0, 0, width, height);
        g2d.dispose();
        return bi;
    }

    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
    {
    }

    @Override
    public void drawGrid(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
    {
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();

        Stroke stroke = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        g2d.setStroke(stroke);
        g2d.setPaint(LINE_COLOUR);

        // draw cell fills and outlines
        for (int cellId : t.liveCells())
        {
            XYZ p1 = posns.get(cellId);
            g2d.setColor(SQUARE_COLOUR);
            g2d.fill(getRectangle(p1));
            g2d.setColor(LINE_COLOUR);
            g2d.draw(getRectangle(p1));
        }

        // draw lines
        for (int cellId : t.liveCells())
        {
            // draw edges
            XYZ p1 = posns.get(cellId);
            // Only the first four adjacency directions are joined; a negative entry means there is
            // no neighbour that way.
            for (int d = 0; d < 4; d++)
            {
                int to = t.adjacencies()[cellId][d];
                if (to >= 0)
                {
                    XYZ p2 = posns.get(to);
                    g2d.drawLine(p1.x, p1.y, p2.x, p2.y);
                }
            }
        }
        // add a translucent fill
        for (int cellId : t.liveCells())
        {
            XYZ p1 = posns.get(cellId);
            // Repainting the diamonds at alpha 150 over the lines leaves the joining lines faint
            // inside each cell but full strength in the gaps between cells.
            g2d.setColor(new Color(SQUARE_COLOUR.getRed(), SQUARE_COLOUR.getGreen(), SQUARE_COLOUR.getBlue(), 150));
            g2d.fill(getRectangle(p1));
            g2d.setColor(LINE_COLOUR);
            g2d.draw(getRectangle(p1));
        }
        g2d.dispose();
        // Everything is drawn off-screen and composited onto the board in one step.
        g2dBoard.drawImage(bi, 0, 0, null);
    }

    private Shape getRectangle(XYZ p1)
    {
        // Half-width of the square before the transform, in integer arithmetic: spacing 77 gives
        // 2541/100 = 25.
        double r = (spacing * 33) / 100;
        GeneralPath p = new GeneralPath();
        // Corners use the same matrix as calcPos, so the square becomes a diamond aligned with the
        // transformed grid.
        Point2D pt = rotateAbout(r, r);
        p.moveTo(p1.x + pt.getX(), p1.y + pt.getY());
        pt = rotateAbout(r, -r);
        p.lineTo(p1.x + pt.getX(), p1.y + pt.getY());
        pt = rotateAbout(-r, -r);
        p.lineTo(p1.x + pt.getX(), p1.y + pt.getY());
        pt = rotateAbout(-r, r);
        p.lineTo(p1.x + pt.getX(), p1.y + pt.getY());
        p.closePath();
        return p;
    }

    private static Point2D rotateAbout(double x1, double y1)
    {
        // Same matrix as calcPos, applied about the origin; for example (1, 0) maps to about
        // (0.577, 1.155).
        double cos = 1 / Math.sqrt(3);
        double sin = 2 / Math.sqrt(3);
        double temp_x1 = x1 * cos - y1 * sin;
        double temp_y1 = x1 * sin + y1 * cos;
        return new Point2D.Double(temp_x1, temp_y1);
    }

    // just doing inner labels for this board
    @Override
    protected void drawLabels(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi)
    {

    }

    @Override
    protected void drawInnerLabels(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
    {
        g2dBoard.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2dBoard.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Font is chosen so a three-character sample fits within 66% of cellSize in both
        // directions.
        final Font font = FontUtilities.bestFontForLinearText("W99", (cellSize * 66) / 100, (cellSize * 66) / 100);
        for (int cell : t.liveCells())
        {
            XYZ posn = posns.get(cell);
            if (posn == null)
            {
                continue;
            }
            // get label
            String label = t.cellToDescription(cell);
            BufferedImage front = FontUtilities.createTextImage(label, font, LINE_COLOUR);
            // Centres the label image on the cell position.
            g2dBoard.drawImage(front, posn.x - front.getWidth() / 2, posn.y - front.getHeight() / 2, null);
        }
    }
}
