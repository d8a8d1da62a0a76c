/*
 * Draws the robots board as near-black checks over the whole area and draws no grid lines.
 */
package game.Robots;

import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.RectangleBoard;
import world.board.skin.components.Grids;

public class RobotsBoard extends RectangleBoard {

    @Override public void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi) {
        // prepare is called with the topology and size before the checks are built from the
        // inherited layout fields.
        prepare(t, width, height);

        BufferedImage imgWood = Grids.colouredChecks(new Color(0, 0, 0), new Color(20, 20, 20), marginX, marginY, sW, sH, cols, rows, spacing, spacing);
        g2d.drawImage(imgWood, offsetX, offsetY, null);

    }

    /**
     * Left empty so that no grid lines are drawn over the checks.
     */
    @Override protected void drawGrid(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi) {
    }
}
