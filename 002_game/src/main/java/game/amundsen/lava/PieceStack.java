/*
 * Draws a stack as a tower of discs, starting from bit 0 at the bottom, red for 0 and black for 1.
 * Each image is registered with the drawer under a key built from the height and the bits. Lava
 * calls render for each occupied cell while drawing, and createGraphics prepares nothing in
 * advance.
 */
package game.amundsen.lava;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.piece.PieceSkin;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class PieceStack implements PieceSkin
{
    /** Piece colours. */
    private static final Color[] PIECE_COLS = new Color[] { Colours.RED.getColour(), Colours.SOFT_BLACK_3.getColour() };

    /** Edge colours. */
    private static final Color[] EDGE_COLS = new Color[] { Colours.ORANGE.getColour(), Colours.GRAY.getColour() };

    /** Top colours. */
    private static final Color[] TOP_COLS = new Color[] { Colours.MAROON.getColour(), Colours.GREY_30.getColour() };

    @Override
    public int createGraphics(final Topology t, final int width, final int height, final Map<String, ImageSet> imageSets,
                              final int numPlayers, final EnumSet<DisplayFlag> flags)
    {
        return width;
    }

    public static void render(final Drawer drawer, final int stackHeight, final long stack)
    {
        final String key = key(stackHeight, stack);
        // An image is made only once per key, and a stack seen before reuses the drawer's image.
        if (drawer.containsKey(key)) {
            return;
        }

        // Paint piece on temporary transparent canvas and add as "drawable".
        final int w = drawer.cellSize();
        // Each disc is a tenth of the cell thick for stacks of up to 9 pieces and thinner above
        // that, so taller towers still fit; for example a cell of 60 with height 3 gives h 6.
        final int h = w / Math.max(stackHeight + 1, 10);

        BufferedImage piece = new BufferedImage(w, w + 2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = piece.createGraphics();

        // Stacks of 3 or more start one disc above the canvas bottom, and shorter ones start lower
        // than the middle; for example w 60, h 6 and height 2 start at 36, and each disc rises by
        // h.
        int dh = (stackHeight >= 3) ? (w - h) : ((w / 2) + (stackHeight * h / 2));
        int colour = 0;

        long pieces = stack;
        for (int p = 0; p < stackHeight; p++) {
            colour = (int)((pieces >> p) & 1L);
            g2d.setColor(PIECE_COLS[colour]);
            g2d.fillOval(0, dh, w, h);
            g2d.setColor(EDGE_COLS[colour]);
            g2d.drawOval(0, dh, w, h);
            g2d.setColor(PIECE_COLS[colour]);
            g2d.fillRect(0, dh - (h / 2), w, h);
            dh -= h;
        }

        // The cap uses the colour left by the loop, which is the top piece's colour.
        g2d.setColor(TOP_COLS[colour]);
        g2d.fillOval(0, dh, w, h);
        g2d.setColor(EDGE_COLS[colour]);
        g2d.drawOval(0, dh, w, h);

        final ImageSet ps = new ImageSet(-piece.getWidth() / 2, (-piece.getHeight()) + (w / 2), 16, piece);
        drawer.add(key, ps);
    }

    public static final String key(final int stackHeight, final long stack)
    {
        // The height has to be in the key because hex drops leading zeros: height 2 and height 3
        // with bits 1 both print as 1.
        return PieceStack.class.getCanonicalName() + "#" + stackHeight + "/" + Long.toHexString(stack);
    }

    @Override
    public String[] displayKeys(final Object state)
    {
        return null;
    }
}
