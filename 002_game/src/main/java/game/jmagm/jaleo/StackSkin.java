/*
 * Builds and caches images of a single piece or a two-high stack, keyed by bottom and top colour.
 * createGraphics prepares nothing, so an image exists only after render has been called for its
 * pair. A colour index of 0, 1 or 2 selects entries in the three parallel colour tables.
 */
package game.jmagm.jaleo;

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

public class StackSkin implements PieceSkin {

    private static final Color[] PIECE_COLS = {
            Colours.FIREBRICK.getColour(), Colours.DIM_GRAY.getColour(), Colours.IVORY.getColour().darker()
    };
    private static final Color[] EDGE_COLS = {
            Colours.MAROON.getColour(), Colours.BLACK.getColour(), Colours.IVORY.getColour()
    };
    private static final Color[] TOP_COLS = {
            Colours.FIREBRICK.getColour().darker(), Colours.GRAPHITE.getColour(), Colours.WHITE.getColour()
    };

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
        return width;
    }

    public static void render(Drawer drawer, int self, int txt) {
        String key = key(self, txt);
        if (drawer.containsKey(key)) return;
        // One layer when there is no top colour and two when there is one; self is drawn at the
        // bottom.
        int n = (txt > 0) ? 2 : 1;
        int[] pieces = (txt > 0) ? new int[]{self, txt} : new int[]{self};

        int w = 7 * drawer.cellSize() / 10;
        // max(n+1, 4) is 4 for one or two layers, so h is w/4; with cellSize 60, w = 42 and h =
        // 10.
        int h = w / Math.max(n + 1, 4);

        BufferedImage piece = new BufferedImage(w, w + 2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = piece.createGraphics();
        int dh = w - h;
        int p = 0;
        int colour = 0;

        // Each layer is an outlined ellipse with a rectangle filling its upper half-height, and
        // the next layer is drawn h higher. The top cap uses the colour of the last layer.
        for (; p < n; ++p) {
            colour = pieces[p];
            g2d.setColor(PIECE_COLS[colour]);
            g2d.fillOval(0, dh, w, h);
            g2d.setColor(EDGE_COLS[colour]);
            g2d.drawOval(0, dh, w, h);
            g2d.setColor(PIECE_COLS[colour]);
            g2d.fillRect(0, dh - (h / 2), w, h);
            dh -= h;
        }
        g2d.setColor(TOP_COLS[colour]);
        g2d.fillOval(0, dh, w, h);
        g2d.setColor(EDGE_COLS[colour]);
        g2d.drawOval(0, dh, w, h);

        // The offsets centre the image horizontally and put its bottom edge w/2 below the anchor.
        ImageSet ps = new ImageSet(-piece.getWidth() / 2, -piece.getHeight() + (w / 2), 16, piece);
        drawer.add(key, ps);
    }

    public static final String key(int colour, int piece) {
        return StackSkin.class.getCanonicalName() + "#" + colour + "/" + piece;
    }

    @Override
    public String[] displayKeys(Object state) { return null; }
}
