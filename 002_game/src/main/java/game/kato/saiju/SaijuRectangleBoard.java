/*
 * Lays out a rectangular Saiju board pushed to the right, leaving three columns of room on the
 * left for offboard pieces. cellSize picks an odd spacing that fits both dimensions. prepare
 * derives the board size and offsets from that spacing, and createPositions and drawBoard each
 * call prepare before they use those fields.
 */
package game.kato.saiju;

import aiai.core.graphics.Colours;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.RectangleBoard;

/**
 * Saiju Rectangle Skin
 */
public class SaijuRectangleBoard extends RectangleBoard
{
    @Override
    public int cellSize(Topology topology, int width, int height)
    {
        int rs = (topology.dimensions()[1]);
        // The width budget adds three columns: columns -3 and -2 hold offboard pieces, and -1 is
        // left as a gap.
        int cs = (topology.dimensions()[0] + 3);

        int mx = marginX(topology, width, height);
        int my = marginY(topology, width, height);

        // Halving, truncating and then doubling before adding one forces an odd spacing. For
        // example, 57.3 becomes 57, then 28, then 56, then 57.
        int spacingX = (int) ((width - mx) / (cs + 0.5)) / 2 * 2 + 1;
        int spacingY = (int) ((height - my) / (rs + 0.5)) / 2 * 2 + 1;
        return Math.min(spacingX, spacingY);
    }

    @Override
    protected void prepare(Topology t, int width, int height)
    {
        spacing = cellSize(t, width, height);
        sW = spacing * (cols) + spacing / 2;
        sH = spacing * (rows) + spacing / 2;

        marginX = spacing / 4;
        marginY = spacing / 4;
        offsetX = width - sW - marginX;  // room on the left to draw fudge pieces.
        offsetY = (height - sH) >> 1;  // centered
    }

    @Override
    protected List<XYZ> createPositions(Topology t, int width, int height)
    {
        List<XYZ> positions = new ArrayList<>();
        prepare(t, width, height);

        for (int cell = 0; cell < t.cellCount(); cell++)
        {
            // Board cells come first in row-major order, so cell n is at column n % cols and row n
            // / cols.
            int col = cell % cols, row = cell / cols;
            positions.add(calcPos(width, height, col, row));
        }

        // Place 6 rows of two offboard pieces on the left side.
        for (int col = 0; col < 2; col++)
            for (int row = 0; row < 6; row++)
                positions.add(calcPos(width, height, -3 + col, row));

        // The 12 positions before these fill columns -3 and -2, six rows each, column by column.
        // These 12 reuse the same spots, moved a quarter cell down and right.
        for (int col = 0; col < 2; col++)
            for (int row = 0; row < 6; row++)
            {
                XYZ pos = calcPos(width, height, -3 + col, row);    // same as above.
                positions.add(new XYZ(pos.x + spacing / 4, pos.y + spacing / 4));     // shifted by a quarter cell.
            }

        return positions;
    }

    @Override
    protected void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi)
    {
        prepare(t, width, height);

        g2d.setColor(Colours.STEEL_BLUE.getColour());
        g2d.fillRect(0, 0, width, height);

        g2d.setColor(Colours.SILVER.getColour());
        // Only the board rectangle is filled silver, so the offboard area on the left stays steel
        // blue.
        g2d.fillRect(offsetX, offsetY, sW, sH);
        // not drawing a grid
    }
}
