/*
 * Draws the LOT board as a checkerboard of two cyan shades sized to the rectangle board's cells,
 * placed at the offset that prepare computes for the current size.
 */
package game.nestor.lot;

import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.RectangleBoard;
import world.board.skin.components.Grids;

public class LOTBoard extends RectangleBoard {

    @Override
    public void drawBoard(final Graphics2D g2dBoard, final Topology t, final int width, final int height,
                          final Color lo, final Color hi) {
        // prepare must run first so that the margins, spacing and offsets match the panel size.
        prepare(t, width, height);
        final BufferedImage imgWood = Grids.colouredChecks(new Color(128, 255, 255), new Color(125, 201, 201),
                marginX, marginY, sW, sH, cols, rows, spacing, spacing);
        g2dBoard.drawImage(imgWood, offsetX, offsetY, null);
    }
}
