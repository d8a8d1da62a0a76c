package game.kato.saiju;

import aiai.core.graphics.Colours;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.List;

import world.board.skin.HexHexBoard;

/**
 * Saiju Hex Skin  - variation of the hex board, but with symbols off on the left side.
 */
public class SaijuHexBoard extends HexHexBoard
{
    @Override
    public int cellSize(Topology topology, int width, int height)
    {
        prepare(width, height);
        return spacing;
    }

    @Override
    protected void prepare(int trueW,int height)
    {
        // Reserves the left 30% of the width for the offboard symbols; the board fits in the rest.
        int tableSpace = trueW * 3 / 10;
        int width = trueW - tableSpace;

        // find extremes of diameter in pixels between opposite positions
        int maxFit = Math.min(width, height);
        int marginOuter = maxFit / 100;

        // Determine the scaling factor; here we fit to the smaller dimension.
        int sz = maxFit - (2 * marginOuter);
        // Integer-halving then doubling rounds down to even, and the +1 makes it odd; e.g. sz 400,
        // cols 9 gives 42 then 43.
        spacing = (int) (sz / (cols+0.5)) / 2 * 2 + 1;   // makes it odd - need a center point for a token.

        // Unit hex size, rounded down to even so the dX and dY derived from it divide cleanly.
        int u = (int) (0.75 * (maxFit - (2 * marginOuter)) / ( rows + 2)) / 2 * 2;
        dX = (int) (u * Math.sqrt(3)) / 2 * 2;
        // Row pitch of 1.5 units, rounded to even; e.g. u 20 gives 30.
        dY = (u * 3) / 2 / 2 * 2;

        // now find ORIGIN in pixels such that (0, 0) in position coords is there.
        Point mid = new Point();
        mid.setLocation(tableSpace + (width / 2), height / 2);
        // Shifts the origin left and down so the hexagon is centred on the area right of the
        // reserved left strip.
        int oX = mid.x - (cellsPerSide + cellsPerSide / 2 - 1) * dX;
        int oY = mid.y + (cellsPerSide - 1) * dY;
        origin = new Point(oX, oY);

        // Find extremal coordinates, place around the frame.
        frame = new Point[6];
        // Six corner points of the board outline, taken one step outside the playing rows and
        // columns.
        frame[0] = pixel(dX, dY, origin, rows, -1);
        frame[1] = pixel(dX, dY, origin, rows, cellsPerSide - 1);
        frame[2] = pixel(dX, dY, origin, cellsPerSide - 1, 2 * cellsPerSide - 1);
        frame[3] = pixel(dX, dY, origin, -1, 2 * cellsPerSide - 1);
        frame[4] = pixel(dX, dY, origin, -1, cellsPerSide - 1);
        frame[5] = pixel(dX, dY, origin, cellsPerSide - 1, -1);
    }

    @Override
    public List<XYZ> createPositions(Topology t, int width, int height)
    {
        // Must run before the superclass builds positions, since it sets spacing, origin and
        // offsets.
        prepare(width, height);
        List<XYZ> positions = super.createPositions(t, width, height);

        // Offboard rows are spaced 20% further apart than board rows.
        int ddy = dY * 12 / 10;  // a touch of extra vertical separation

        // Place 6 rows of two offboard pieces on the left side.
        int mX = ((width / 4) - 2 * dX) / 2 + (dX / 2);
        int mY = (height - 6 * ddy) / 2 + ddy / 2;
        for (int row = 0; row < 6; row++)
            for (int col = 0; col < 2; col++)
                positions.add(new XYZ(mX + (col * dX),
                        mY + (row * ddy)));

        // Second block of twelve positions, drawn offset by a quarter cell so they overlap the
        // first block's slots.
        for (int row = 0; row < 6; row++)
            for (int col = 0; col < 2; col++)
                positions.add(new XYZ(mX + (col * dX) + dX / 4, // shifted by a quarter cell
                        mY + (row * ddy) + ddy / 4));


        return positions;
    }

    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
    {
        prepare(width, height);

        // Create a transparent image.
        BufferedImage boardImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) boardImage.getGraphics();

        // Extremely high quality rendering.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        g2d.setColor(Colours.STEEL_BLUE.getColour());
        g2d.fillRect(0, 0, width, height);

        int cX = dX / 2;
        // Two thirds of the row pitch gives the hex corner radius, so neighbouring hexes meet
        // without gaps.
        int cY = dY * 2 / 3;
        Point vN = new Point(0, -cY), vNE = new Point(cX, -cY / 2), vSE = new Point(cX, cY / 2),
                vS = new Point(0, cY), vSW = new Point(-cX, cY / 2), vNW = new Point(-cX, -cY / 2);

        g2d.setPaint(Color.BLACK);
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < cols; col++)
            {
                // Skips grid cells outside the hexagon so only playable cells are drawn.
                if (!t.onBoard(col,row))
                   continue;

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

                g2d.setColor(Colours.SILVER.getColour());
                g2d.fill(p);
                g2d.setColor(Color.BLACK);
                g2d.draw(p);
            }

        g2dBoard.drawImage(boardImage, 0, 0, null);
    }

    @Override
    public void drawGrid(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
    {
        // do nothing.
    }
}
