/*
 * Paints the board as filled squares centred in the panel, colouring each square by the parity of
 * its grid column and row.
 */
package game.nestor.vault;

import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;

import world.board.skin.NewBoardSkin;

public class VaultBoard extends NewBoardSkin {

    private final static Color colours[] = {
        new Color(255, 194, 122),
        new Color(205, 68, 0),
        new Color(237, 117, 22),
        new Color(253, 161, 67)
    };

    @Override
    protected void drawBoard(Graphics2D g2dBoard, Topology topology, int width, int height, Color lo, Color hi, Object json) {
        int numCells = topology.cellCount();

        // The offsets go negative when the board is wider or taller than the panel.
        int offsetX = (width - cellSize * cols) / 2;
        int offsetY = (height - cellSize * rows) / 2;

        for (int cell = 0; cell < numCells; cell++) {
            int[] coords = topology.getCell(cell).gridPos;
            // Column parity plus twice row parity: (0,0) uses colours[0], (1,0) colours[1], (0,1)
            // colours[2], (1,1) colours[3].
            g2dBoard.setColor(colours[(coords[0] & 1) + 2 * (coords[1] & 1)]);
            g2dBoard.fillRect(
                offsetX + cellSize * coords[0],
                offsetY + cellSize * coords[1],
                cellSize,
                cellSize
            );
        }
    }
}
