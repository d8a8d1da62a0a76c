/*
 * Computes pixel positions for each grid cell row by row, then appends three off-board positions.
 * Their order matches Jade's offCell numbering: the colour-1 tray, the colour-2 tray, then the
 * plane indicator.
 */
package game.thompson.mark;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.HexBoard;

public class JadeBoard extends HexBoard
{
    @Override
    public List<XYZ> createPositions(Topology t, int width, int height)
    {
        prepare(width, height);
        List<XYZ> positions = new ArrayList<>();
        for (int row = 0; row < rows; row++)
         {
            for (int col = 0; col < cols; col++)
             {
                Point pixel = pixel(dX, dY, origin, row, col);
                positions.add(new XYZ(pixel.x, pixel.y));
            }
        }
        // off-board positions for the two stone colours and the plane indicator
        Point lowLeft = pixel(dX, dY, origin, rows - 1, -3);
        positions.add(new XYZ(lowLeft.x, lowLeft.y));

        Point lowRight = pixel(dX, dY, origin, rows - 1, -2);
        positions.add(new XYZ(lowRight.x, lowRight.y));

        Point highRight = pixel(dX, dY, origin, 0, cols + 2);
        positions.add(new XYZ(highRight.x, highRight.y));
        return positions;
    }
}
