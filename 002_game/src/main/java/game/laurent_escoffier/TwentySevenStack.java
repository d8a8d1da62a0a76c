/*
 * Draws each distinct stack as a column of flat discs and caches the image in the Drawer under a
 * key built from the stack's packed value, so equal stacks share one image. TwentySevenGame calls
 * render and key for each non-empty cell.
 */
package game.laurent_escoffier;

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

public class TwentySevenStack implements PieceSkin
{
    private static final Color[] PIECE_COLS = {Colours.SILVER.getColour(), Colours.WHITE.getColour(), Colours.BLACK.getColour(), Colours.RED.getColour()};
    private static final Color[] EDGE_COLS  = {Colours.BLACK.getColour(),  Colours.SILVER.getColour(), Colours.SILVER.getColour(), Colours.SILVER.getColour()};
    private static final Color[] TOP_COLS   = {Colours.GRAPHITE.getColour(), Colours.SILVER.getColour(),   Colours.GRAPHITE.getColour(),  Colours.MAROON.getColour()};

    @Override
    public int createGraphics(Topology topology, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
        return width;
    }

    public static void render(Drawer drawer, long stack)
    {
        final String key = key(stack);
        if (drawer.containsKey(key)) return;

        final int stackHeight = (int)(stack&31);

        final int w = drawer.cellSize();
        final int h = w/TwentySevenBoard.WH_RATIO;

        // Leaves room for PIECE_CT discs plus the top cap, so a stack of any height up to PIECE_CT
        // fits.
        final BufferedImage piece = new BufferedImage(w, h * (TwentySevenBoard.PIECE_CT+1), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = piece.createGraphics();

        int dh = piece.getHeight() - h;
        int colour = 0;
        long pieces = stack>>5;

        // Walks from the bottom piece upward: p=0 reads the highest bit group, and dh climbs one
        // disc height per piece. Each rectangle joins a disc to the one above it.
        for (int p=0;p<stackHeight;++p)		// Piece
        {
            colour = (int)((pieces>>(2*(stackHeight-1-p)))&3);
            g2d.setColor(PIECE_COLS[colour]);
            g2d.fillOval(0, dh, w, h);
            g2d.setColor(EDGE_COLS[colour]);
            g2d.drawOval(0, dh, w, h);
            g2d.setColor(PIECE_COLS[colour]);
            g2d.fillRect(0, dh-h/2, w, h);

            dh -= h;
        }
        // colour still holds the top piece, so the cap matches it; an empty stack would draw only
        // a grey cap.
        g2d.setColor(TOP_COLS[colour]);		// top is a darker shade
        g2d.fillOval(0, dh, w, h);
        g2d.setColor(EDGE_COLS[colour]);
        g2d.drawOval(0, dh, w, h);

        // The horizontal offset is half the image width and the vertical one is the full height
        // less half a disc, which is where the bottom disc's centre lies.
        final ImageSet ps = new ImageSet(-piece.getWidth() / 2, -piece.getHeight() + h/2, 16, piece);
        drawer.add(key,ps);
    }

    public static final String key(long stack)
    {
        return TwentySevenStack.class.getCanonicalName() + "#" + StackUtils.format(stack);
    }

    @Override
    public String[] displayKeys(Object state)
    {
        return null;
    }
}
