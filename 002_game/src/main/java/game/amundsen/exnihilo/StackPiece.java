/*
 * Draws a stack as a tower of discs, bottom piece lowest, with each level coloured by its bit in
 * the stack mask (index 1 for player 1, index 2 for player 2). render builds each image once and
 * stores it in the drawer under key, and drawables looks it up by the same key. The three colour
 * arrays are indexed alike: body, outline and top face.
 */
package game.amundsen.exnihilo;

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

public class StackPiece implements PieceSkin {
    private static final Color[] PIECE_COLS = new Color[] {
            Colours.SILVER.getColour(),
            Colours.WHITE.getColour(),
            Colours.BLACK.getColour(),
            Colours.RED.getColour()
    };
    private static final Color[] EDGE_COLS = new Color[] {
            Colours.BLACK.getColour(),
            Colours.SILVER.getColour(),
            Colours.GRAPHITE.getColour().brighter(),
            Colours.SILVER.getColour()
    };
    private static final Color[] TOP_COLS = new Color[] {
            Colours.GRAPHITE.getColour(),
            Colours.SILVER.getColour(),
            Colours.GRAPHITE.getColour(),
            Colours.MAROON.getColour()
    };

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
        return width;
    }

    public static void render(Drawer drawer, int stack, int ht) {
        String key = key(stack, ht);
        // Building an image is skipped when the drawer already holds this key.
        if (drawer.containsKey(key)) {
            // we hit a cache, it's already been built
            return;
        }
        int w = drawer.cellSize() * 4 / 5;
        // h: piece height, w/5 for up to 5 pieces, smaller for taller stacks
        int h = w / Math.max(5, ht);
        BufferedImage piece = new BufferedImage(w, w*6/5, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = piece.createGraphics();
        // Drawing starts near the bottom of the image and moves up by h for each piece.
        int dh = piece.getHeight() - h - 2;

        int colour = 0;
        for (int p = 0; p < ht; ++p) {
            colour = 1 + ((stack >> p) & 1);
            g2d.setColor(PIECE_COLS[colour]);
            g2d.fillOval(0, dh, w, h);
            g2d.setColor(EDGE_COLS[colour]);
            g2d.drawOval(0, dh, w, h);
            g2d.setColor(PIECE_COLS[colour]);
            g2d.fillRect(0, dh - h/2, w, h);
            dh -= h;
        }
        // The top face uses the colour of the last piece drawn, the top of the stack.
        g2d.setColor(TOP_COLS[colour]);
        g2d.fillOval(0, dh, w, h);
        g2d.setColor(EDGE_COLS[colour]);
        g2d.drawOval(0, dh, w, h);

        // The offsets centre the image on the cell, shifted up by half a disc.
        ImageSet ps = new ImageSet(-piece.getWidth()/2, -piece.getHeight()/2 - h/2,
                16, piece);
        drawer.add(key, ps);
    }

    public static final String key(int stack, int ht) {
        // Both height and mask are in the key, since player-1 pieces at the top are zero bits that
        // the binary string alone would not show: 0b1 at heights 1 and 2 are different stacks.
        return StackPiece.class.getCanonicalName() + "#" +
                ht + "/" + Integer.toBinaryString(stack);
    }

    @Override
    public String[] displayKeys(Object state) {
        return null;
    }
}
