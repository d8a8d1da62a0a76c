/*
 * Draws a cell's stack of pieces as one image and caches it in a Drawer, keyed by the cell value.
 * The low 5 bits of the cell value hold the stack height, and the bits above hold one 3-bit colour
 * code per piece, with the bottom piece in the highest group. render checks the Drawer's cache
 * before drawing anything, and key builds the cache name. The PieceSkin methods build no images
 * here.
 */
package game.hypergrid;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.piece.PieceSkin;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class PieceStack implements PieceSkin {
    /**
     * Outline colours, indexed by the same 3-bit colour code as Hypergrid.PIECE_COLS and TOP_COLS.
     */
    private static final Color[] EDGE_COLS = {Colours.BLACK.getColour(), Colours.BLACK.getColour(), Colours.BLACK.getColour(), Colours.BLACK.getColour(), Colours.BLACK.getColour()};
    private static final Color[] TOP_COLS = {Colours.RED.getColour().darker(), Colours.GREEN.getColour().darker(), Colours.YELLOW.getColour().darker(), Colours.BLUE.getColour().darker(), Colours.PURPLE.getColour().darker()};


    public PieceStack() {
    }

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> map, int i, EnumSet<DisplayFlag> enumSet) {
        return width;
    }

    /**
     * Each distinct cell value is drawn once; later calls find its key in the Drawer and return at
     * once.
     */
    public static void render(Drawer d, long cellVal) {
        final String key = key(cellVal);
        if (d.containsKey(key)) {
            //have render this piece, exit
            return;
        }

        //otherwise go ahead and render this stack
        final int stackHeight = (int) (cellVal & 31L);
        final int w = d.cellSize() - 4;
        // hh is the height of each disc's ellipse and h is the vertical step between layers, both
        // with a floor on the divisor so short stacks keep a fixed size; e.g. cellSize 44 gives w
        // 40, and height 2 gives hh = 40/10 = 4 and h = 36/9 = 4.
        final int hh = w / Math.max(stackHeight + 1, 10);
        final int h = (w - hh) / Math.max(stackHeight, 9);

        final BufferedImage piece = new BufferedImage(w, w, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2d = piece.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        //draw stack
        int dh = piece.getHeight() - hh;
        int colour = 0;

        final long pieces = cellVal >> 5;

        for (int p = 0; p < stackHeight; p++) {
            // The bottom piece sits in the highest 3-bit group; e.g. height 2 with pieces 0b001010
            // gives colour 1 at p 0 (shift 3) and colour 2 at p 1 (shift 0).
            colour = (int) ((pieces >>> (stackHeight - 1 - p) * 3) & 7L);

            g2d.setColor(Hypergrid.PIECE_COLS[colour]);
            g2d.fillOval(0, dh, w, hh);

            g2d.setColor(EDGE_COLS[colour]);
            g2d.drawOval(0, dh, w, hh);

            g2d.setColor(Hypergrid.PIECE_COLS[colour]);
            // This band of piece colour covers the upper half of the ellipse just drawn, hiding
            // its upper outline so the layer reads as the side of a solid disc.
            g2d.fillRect(0, dh - h / 2, w, hh);

            dh -= h;
        }

        //t o p
        g2d.setColor(TOP_COLS[colour]);
        g2d.fillOval(0, dh, w, hh);
        g2d.setColor(EDGE_COLS[colour]);
        g2d.drawOval(0, dh, w, hh);

        //add to imagesets
        final ImageSet ps = new ImageSet(-w / 2, -w / 2, 16, piece);
        d.add(key, ps);
    }

    /**
     * The binary string of the full value makes a distinct key for every distinct cell value.
     */
    public static final String key(long cellVal) {
        return PieceStack.class.getSimpleName() + "#" + Long.toBinaryString(cellVal);
    }

    @Override
    public String[] displayKeys(Object o) {
        // No display keys are given for any object.
        return null;
    }
}
