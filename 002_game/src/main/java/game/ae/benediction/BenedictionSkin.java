/*
 * Builds and caches Benediction piece images in a shared map keyed by key(owner, height, flags).
 * createGraphics fills in the height-0 markers plus every combination of player 1 or 2, height 1
 * or 2, and six flag sets, skipping keys already present. makeImage draws a stack of
 * player-coloured discs, then adds a crown image for kings or else a blessed, cursed or start
 * marker, checked in that order. calcOff, calcTopDim and calcBasePos size and centre the stack
 * inside a canvas 1.5 times the cell width.
 */
package game.ae.benediction;

import aiai.core.graphics.FileImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class BenedictionSkin extends BasePieceSkin {
    /**
     * Entry 0 is never read by createGraphics, because its player-0 images have height 0 and draw
     * no discs.
     */
    static final Color[] PLAYER_COLOURS = new Color[]{
            null,
            new Color(51, 102, 255), // Dark Blue
            new Color(255, 0, 0)    // Red
    };

    static final Color CURSE = Color.BLACK;
    static final Color WALL = Color.BLACK;
    static final Color BLESSING = Color.WHITE;
    static final Color START = Color.WHITE;

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> images, int nPlayers, EnumSet<DisplayFlag> flags) {
        // Blocks, Cursed Blocks, start markers, normal pieces of different heights
        ensurePresent(images, width, 0, 0, Piece.F_BLESSED);
        ensurePresent(images, width, 0, 0, Piece.F_CURSED);
        ensurePresent(images, width, 1, 0, Piece.F_START);
        ensurePresent(images, width, 2, 0, Piece.F_START);

        // Six flag sets times two players times two heights gives 24 piece images.
        int[] flagSets = new int[]{0, Piece.F_KING, Piece.F_BLESSED, Piece.F_CURSED, Piece.F_KING | Piece.F_BLESSED, Piece.F_KING | Piece.F_CURSED};

        for (int pflags : flagSets)
            for (int p = 1; p <= 2; ++p)
                for (int n = 1; n <= 2; ++n)
                    ensurePresent(images, width, p, n, pflags);
        // The returned size is the width passed in, unchanged.
        return width;
    }

    private static void ensurePresent(Map<String, ImageSet> sets, int sz, int player, int height, int flags) {
        String key = key(player, height, flags);

        // Existing entries are kept, so repeated calls draw only missing images.
        if (sets.containsKey(key))
            return;
        ImageSet s = makeImage(sz, player, height, flags);
        sets.put(key, s);
    }

    public static ImageSet makeImage(int sz, int p, int ht, int flags) {
        int size = 3 * sz / 2;
        BufferedImage img_master = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d_master = (Graphics2D) img_master.getGraphics();
        g2d_master.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2d_master.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        // Example with size 60 and ht 2: off 6, topDim 30, basePos 12 and stateRadius 24, so the
        // discs sit at 18 and 12.
        int off = calcOff(size, ht);
        int topDim = calcTopDim(size, ht, off);
        int basePos = calcBasePos(size, ht, off, topDim);
        int stateRadius = topDim * 8 / 10;

        boolean isKing = (flags & Piece.F_KING) != 0;
        boolean isBlessed = (flags & Piece.F_BLESSED) != 0;
        boolean isCursed = (flags & Piece.F_CURSED) != 0;
        boolean isStart = (flags & Piece.F_START) != 0;

        // Stack of discs; a king's top disc is replaced by the crown image
        for (int i = ht - 1; i >= (isKing ? 1 : 0); --i) {
            int s = basePos + off * i;
            g2d_master.setColor(PLAYER_COLOURS[p]);
            g2d_master.fillOval(s, s, topDim, topDim);
            g2d_master.setColor(Color.BLACK);
            g2d_master.drawOval(s, s, topDim, topDim);
        }

        if (isKing) {
            // A blessed king gets its own crown file, for example king_1_blessed.png. No blessed
            // or cursed spot is drawn on a king.
            String name = "king_" + p + (isBlessed ? "_blessed" : "") + ".png";
            URL url = ResourceUtilities.locateResource(BenedictionSkin.class, name);
            BufferedImage img = FileImage.loadLocalImage(topDim, topDim, url, false);

            g2d_master.drawImage(img, basePos, basePos, null);
        } else if (isBlessed) {
            // The marker is centred on the top disc: topDim 30 with radius 24 gives an inset of 3.
            int s = basePos + (topDim - stateRadius) / 2;
            g2d_master.setColor(BLESSING);
            g2d_master.fillOval(s, s, stateRadius, stateRadius);
            g2d_master.setColor(Color.BLACK);
            g2d_master.drawOval(s, s, stateRadius, stateRadius);
        } else if (isCursed) {
            int s = basePos + (topDim - stateRadius) / 2;
            g2d_master.setColor(CURSE);
            g2d_master.fillOval(s, s, stateRadius, stateRadius);
            g2d_master.setColor(Color.BLACK);
            g2d_master.drawOval(s, s, stateRadius, stateRadius);
        } else if (isStart) {
            int s = basePos + (topDim - stateRadius) / 2;
            g2d_master.setColor(START);
            g2d_master.fillOval(s, s, stateRadius, stateRadius);
            g2d_master.setColor(Color.BLACK);
            g2d_master.drawOval(s, s, stateRadius, stateRadius);
            // delta of 9/20 leaves an inner dot one tenth of stateRadius wide; 24 gives delta 10
            // and a 4-pixel dot.
            int delta = stateRadius * 9 / 20;
            g2d_master.setColor(PLAYER_COLOURS[p]);
            g2d_master.fillOval(s + delta, s + delta, stateRadius - 2 * delta, stateRadius - 2 * delta);
            g2d_master.setColor(Color.BLACK);
            g2d_master.drawOval(s + delta, s + delta, stateRadius - 2 * delta, stateRadius - 2 * delta);
        }

        return new ImageSet(-size / 2, -size / 2, 16, img_master);
    } // makeImage

    static int calcBasePos(int size, int ht, int off, int topDim) {
        // Centres the whole stack extent, topDim + off * (ht - 1), in the canvas.
        return (size - topDim - off * (ht - 1)) / 2;
    }

    static int calcTopDim(int size, int ht, int off) {
        // The top disc is half the canvas unless the stack's offsets leave less room.
        return Math.min(size / 2, size - off * (ht - 1));
    }

    static int calcOff(int size, int ht) {
        // Height 0 or less gives no offset. Stacks taller than 5 compress: size 60 with ht 6 gives
        // off 5 instead of 6.
        return ht <= 0 ? 0 : Math.min(size / 10, size / (2 * ht));
    }

    public static String blockKey() {
        return key(0, 0, Piece.F_CURSED);
    }

    public static String startKey(int who) {
        return key(who, 0, Piece.F_START);
    }

    public static String key(int owner, int ht, int flags) {
        // Example key for player 1, height 2, king and blessed: "BenedictionSkin#1/2/5".
        return BenedictionSkin.class.getSimpleName() + "#" + owner + "/" + ht + "/" + flags;
    }

}
