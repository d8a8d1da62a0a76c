/*
 * Draws the board as a wood texture with its four corner quarters painted black. Black is the
 * colour passed to makeTransparent before the image is placed at the board offset. Grid links are
 * drawn as grey lines with a white edge on one side and a black edge on the other, for every live
 * cell and each neighbour with a known position.
 */
package game.egr.dance;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.WoodTexture;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.RectangleBoard;

public class TheDanceBoard extends RectangleBoard {
    @Override
    protected void drawBoard(final Graphics2D g2d,
                             final Topology t,
                             final int width,
                             final int height,
                             final Color lo,
                             final Color hi) {
        prepare(t, width, height);
        final BufferedImage imgWood = new WoodTexture(sW, sH, lo, hi);
        final Graphics2D wood2d = imgWood.createGraphics();
        wood2d.setColor(Color.BLACK);
        // Each fill covers a quarter of the width and height. Those touching the right or bottom
        // edge are widened or heightened by 4 pixels, so integer division cannot leave an
        // unpainted strip there.
        wood2d.fillRect(0, 0, sW / 4, sH / 4);
        wood2d.fillRect(0, 3 * sH / 4, sW / 4, sH / 4 + 4);
        wood2d.fillRect(3 * sW / 4, 3 * sH / 4, sW / 4 + 4, sH / 4 + 4);
        wood2d.fillRect(3 * sW / 4, 0, sW / 4 + 4, sH / 4);

        ImageProcessing.makeTransparent(imgWood, sW, sH, new int[] {0, 0, 0, 255});
        g2d.drawImage(imgWood, offsetX, offsetY, null);
        wood2d.dispose();
    }

    @Override
    protected void drawGrid(final Graphics2D g2d,
                            final Topology t,
                            final int width,
                            final int height,
                            final Color lo,
                            final Color hi) {
        for (final int cell : t.liveCells()) {
            final XYZ cellPos = posns.get(cell);
            for (final int ncell : t.neighbours()[cell]) {
                final XYZ nPos = posns.get(ncell);
                // Neighbours without a drawn position are skipped.
                if (nPos == null) continue;
                final int sX = cellPos.x;
                final int sY = cellPos.y;
                final int eX = nPos.x;
                final int eY = nPos.y;
                // For links running up and left, the highlight and shadow are shifted only
                // vertically. All other links shift them diagonally by one pixel. White goes
                // first, black next, and grey is drawn last over the middle.
                if (sX > eX && sY > eY) {
                    g2d.setColor(Color.WHITE);
                    g2d.drawLine(sX, sY - 1, eX, eY - 1);
                    g2d.setColor(Color.BLACK);
                    g2d.drawLine(sX, sY + 1, eX, eY + 1);
                    g2d.setColor(Color.GRAY);
                    g2d.drawLine(sX, sY, eX, eY);
                } else {
                    g2d.setColor(Color.WHITE);
                    g2d.drawLine(sX - 1, sY - 1, eX - 1, eY - 1);
                    g2d.setColor(Color.BLACK);
                    g2d.drawLine(sX + 1, sY + 1, eX + 1, eY + 1);
                    g2d.setColor(Color.GRAY);
                    g2d.drawLine(sX, sY, eX, eY);
                }
            }
        }
    }
}
