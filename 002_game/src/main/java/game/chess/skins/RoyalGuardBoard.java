package game.chess.skins;

import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;

import world.board.skin.RectangleBoard;

/**
 * Grid skin for Royal Guard.
 *
 */
public class RoyalGuardBoard extends RectangleBoard {

    // Indexed by (column parity) + 2 * (row parity)
    private static final Color[] colours = {
            new Color(0xFF, 0xC2, 0x7A), new Color(0xCD, 0x44, 0x00),  // even column, even row / odd column, even row
            new Color(0xED, 0x75, 0x16), new Color(0xFD, 0xA1, 0x43)   // even column, odd row / odd column, odd row
    };

    @Override
    protected void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi) {
        // Sets marginX, offsetX and cellSize before they are read, so it must run before the loop.
        prepare(t, width, height);
        int numCells = t.cellCount();
        int[] coords;
        for (int cell = 0; cell < numCells; ++cell) {
            coords = t.getCell(cell).gridPos;
            // Index is column parity plus twice row parity, so cell (3,2) gives 1 + 0 = 1 and
            // takes the second colour. Coordinates are assumed non-negative, since a negative odd
            // value still masks to 1.
            g2d.setColor(colours[(coords[0] & 1) + 2*(coords[1] & 1)]);
            g2d.fillRect(marginX + offsetX + (cellSize * coords[0]), marginY + offsetY + (cellSize * coords[1]), cellSize, cellSize);
        }
    }

}
