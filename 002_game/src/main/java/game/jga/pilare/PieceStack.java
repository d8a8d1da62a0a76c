/*
 * Draws a stack of pieces as a column of coloured discs and caches the image in a Drawer under a
 * key built from its height and packed bits. The stack packs two bits per piece, bottom piece
 * lowest, and each two-bit value picks a colour from the three parallel arrays.
 */
package game.jga.pilare;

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
    private static final Color[] PIECE_COLS = { Colours.SOFT_BLACK_3.getColour(), Colours.RED.getColour(), Colours.IVORY.getColour(), Colours.GREY_30.getColour() };
    private static final Color[] TOP_COLS = { Colours.GREY_30.getColour(), Colours.DARK_RED.getColour(), Colours.OLD_LACE.getColour(), Colours.SOFT_BLACK_3.getColour() };
    private static final Color[] EDGE_COLS = { Colours.GRAY.getColour(), Colours.DARKER_RED.getColour(), Colours.SILVER.getColour(), Colours.BLACK.getColour() };

    @Override
    public int createGraphics(Topology t, int w, int h, Map<String, ImageSet> p, int d, EnumSet<DisplayFlag> sf)
    {
        return w;
    }

    public static void render(Drawer drawer, int stackHeight, long stack)
    {
        String key = key(stackHeight, stack);
        if(drawer.containsKey(key)) return;

        int w = drawer.cellSize()-2;
        // Discs thin out only past nine pieces: with w = 40, heights up to 9 give h = 4, height 10
        // gives 40/11 = 3, and height 20 gives 40/21 = 1.
        int h = w/Math.max(stackHeight+1, 10);

        final BufferedImage piece = new BufferedImage(w, w+2, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2d = piece.createGraphics();

        // Discs go bottom up, moving up by h each piece; with w = 40 and three pieces the ovals
        // sit at y 36, 32 and 28, and the top face at 24.
        int dh = stackHeight>=1 ? w-h : (w/2)+(stackHeight*h/2);
        int colour = 0;
        long pieces = stack;

        for(int p = 0; p < stackHeight; ++p)
        {
            colour = (int)((pieces >> (p<<1)) & 0x3L);
            g2d.setColor(PIECE_COLS[colour]);
            g2d.fillOval(0, dh, w, h);
            g2d.setColor(EDGE_COLS[colour]);
            g2d.drawOval(0, dh, w, h);
            g2d.setColor(PIECE_COLS[colour]);
            g2d.fillRect(0, dh-(h/2), w, h);
            dh -= h;
        }

        g2d.setColor(TOP_COLS[colour]);
        g2d.fillOval(0, dh, w, h);
        g2d.setColor(EDGE_COLS[colour]);
        g2d.drawOval(0, dh, w, h);

        final ImageSet imageSet = new ImageSet(-(piece.getWidth()/2),  -piece.getHeight()+(w/2), 16, piece);
        drawer.add(key, imageSet);
    }

    public static final String key(int stackHeight, long stack)
    {
        // Height is part of the key because value-0 pieces set no bits, so stacks of different
        // height can pack to the same long; identical stacks on different cells share one cached
        // image.
        return PieceStack.class.getCanonicalName()+"#"+stackHeight+"/"+Long.toHexString(stack);
    }

    @Override
    public String[] displayKeys(Object state)
    {
        return null;
    }
}
