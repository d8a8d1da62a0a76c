/*
 * Computes the screen positions that a stacked board is drawn at. It produces ten copies of the
 * topology's cell centres, one per layer, each copy shifted diagonally by a tenth of the cell size
 * per level. Twenty-four extra positions down the left edge are appended after the cells.
 */
package game.nestor.flink;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.util.ArrayList;
import java.util.List;

import world.board.skin.NewBoardSkin;

public class FlinkBoard extends NewBoardSkin {

    @Override
    protected List<XYZ> calcPositions(final Topology t, final int dx, final int dy,
                                      final int width, final int height, final int realHeight,
                                      final double angle) {
        if( angle != 0.0 ) {
            throw new UnsupportedOperationException("Rotated grids not supported yet");
        }
        // A tenth of the cell size: with a cellSize of 40, SHIFT is 4 and layer 3 is moved 12
        // units on each axis.
        final int SHIFT = cellSize / 10;
        posns = new ArrayList<>();

        final int offsetX = (width - (cellSize * cols)) / 2;
        final int offsetY = (height - (cellSize * rows)) / 2;

        for (int depth=0; depth < 10; ++depth) {
            // A cell's position lands at list index depth * cellCount + c. With a 100-cell
            // topology this matches FlinkGame's cell number, for example cell 234 at layer 2,
            // position 34.
            for(int c = 0; c < t.cellCount(); ++c) {

                int[] coords = t.getCell(c).gridPos;

                int x = offsetX + dx + (coords[0] * cellSize) + (cellSize / 2);
                int y = offsetY + dy + (coords[1] * cellSize) + (cellSize / 2);
                // The y value is flipped against realHeight, and the layer shift is subtracted
                // after the flip, while x adds it.
                posns.add(new XYZ(x + (depth * SHIFT), realHeight - y - (depth * SHIFT), depth));
            }
        }

        final int HEIGHT = 25;
        // Appends HEIGHT - 1 = 24 positions at x 0, spaced height / 25 apart. A height of 500
        // gives y values 0, 20 and so on up to 460.
        for (int i=0; i < HEIGHT-1; ++i) {
            final int y = i * (height / HEIGHT);
            posns.add(new XYZ(0, y, 0));
        }
        return posns;
    }

}
