/*
 * Paints the board as nested coloured squares, one for each ring of cells around the centre. They
 * are drawn into one offscreen image, which is then copied onto the board graphics at the offset
 * plus the margin.
 */
package game.richard_moxham.morelli;

import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.RectangleBoard;

public class MorelliBoard extends RectangleBoard {

    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology t, int tw, int th, Color loLight, Color hiLight) {
        Color[] colours = {
            new Color(204, 0, 0),       // Red
            new Color(255, 140, 0),     // Orange
            new Color(255, 204, 0),     // Yellow
            new Color(102, 205, 0),     // Green
            new Color(92, 145, 251),    // Blue
            new Color(90, 82, 155),     // Indigo
            new Color(171, 130, 255)    // Purple
        };

        prepare(t, tw, th);

        int size = t.dimensions()[0];
        BufferedImage imgConcentric = new BufferedImage(spacing*size, spacing*size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2dConc = imgConcentric.createGraphics();

        int numRings = (size + 1) / 2;
        // The outermost square is painted first and each smaller one covers the middle of the
        // last. For size 13, numRings is 7, so i runs from 0 to 6, rw shrinks from 13 to 1 cells
        // of spacing, and off keeps each square centred.
        for (int i=colours.length-numRings; i < colours.length; ++i) {
            int rw = (2 * (colours.length-i) - 1) * spacing;
            int off = (imgConcentric.getWidth() - rw) / 2;
            g2dConc.setColor(colours[i]);
            g2dConc.fillRect(off, off, rw, rw);
        }
        g2dBoard.drawImage(imgConcentric, offsetX + marginX, offsetY + marginY, null);
    }
}
