/*
 * Lays out a Go-style board with room for two extra columns: it shifts the grid right and adds one
 * position to its left, centred vertically.
 */
package game.LBM;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.util.ArrayList;
import java.util.List;

import world.board.skin.GoBoard;
import world.board.skin.components.Cells;

public class YBS extends GoBoard
{
    @Override
    public int cellSize(Topology topology, int width, int height)
    {
        int r = topology.dimensions()[1];
        int c = topology.dimensions()[0] + 2;
        // Spacing is forced to be odd. Example: width 800 with c = 9 gives 800*0.9/9.5 = 75.8,
        // which truncates to 75, rounds down to the even 74, and plus 1 gives 75.
        int spacingX = (int)(width * 0.9 / (c + 0.5)) / 2 * 2  + 1;
        int spacingY = (int)(height * 0.9 / (r + 0.5)) / 2 * 2 + 1;
        return Math.min(spacingX, spacingY);
    }

    @Override
    public void prepare(Topology t, int width, int height)
    {
        spacing = cellSize(t, width, height);
        sW = spacing * cols;
        sH = spacing * rows;
        offsetX = (width-sW)/2 + spacing/2;
        offsetY = (height - sH)/2;
        marginX = spacing / 2;
        marginY = spacing / 2;
    }

    @Override
    public List<XYZ> createPositions(Topology t, int width, int height) {
        List<XYZ> positions = new ArrayList<>();
        prepare(t, width, height);
        Cells.generateCells(positions, t, offsetX + marginX, offsetY + marginY, width, height, spacing, true);
        // The extra position is one and a half spacings left of the first cell's origin.
        positions.add(new XYZ(offsetX+marginX - (spacing*3)/2,height/2));
        return positions;
    }
}
