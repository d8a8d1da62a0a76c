/*
 * Sizes the board from the topology and window, centres it, and draws only a 3x3 grid inset by one
 * cell over a plain graphite table. prepare sets the spacing, offsets and margins that drawGrid
 * reads, so drawGrid calls it first.
 */
package game.hypergrid;

import aiai.core.graphics.Colours;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.RectangleBoard;
import world.board.skin.components.Grids;

/** The table for Hypergrid. */
public class HypergridBoard extends RectangleBoard {

    @Override protected void prepare(final Topology t, final int width, final int height) {
        spacing = cellSize(t, width, height);
        // The board spans its cells plus a twelfth of a cell; with spacing 48 and 5 columns, sW is
        // 240 + 4 = 244.
        sW = spacing * cols + spacing/12;
        sH = spacing * rows + spacing/12;
        // Shifting right by one halves the spare space to centre the board: width 300 and sW 244
        // give offsetX 28.
        offsetX = ((width - sW) >> 1);
        offsetY = ((height - sH) >> 1);
        // The margin around the board is 1/24th of a cell.
        marginX = spacing/24;
        marginY = spacing/24;
    }
    
    @Override protected void drawBoard(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi) {
    }

    @Override protected void drawGrid(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi) {
        // Recomputed here so the grid matches the current width and height.
        prepare(t, width, height);
        // A 3x3 grid inset by one cell.
        Grids.rectangleGrid(g2d, width, height, offsetX + marginX + spacing, offsetY + marginY + spacing, 3, 3, spacing, spacing, null, lo, hi, false);
    }

    @Override protected BufferedImage drawTable(Topology t, int width, int height, Color c1, Color c2) {
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();
        g2d.setColor(Colours.GRAPHITE.getColour());
        g2d.fillRect(0, 0, width, height);
        return bi;
    }

}
