/*
 * Draws, for each of the two players and each square size 1 to 9, a red or black rectangle with a
 * glowing outline. Each image is stored under a key naming the colour and the size, and sizes
 * above 9 get no image.
 */
package game.nestor.squ;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class SquareSkin extends BasePieceSkin {

    private static final Color[] COLOURS =
            new Color[]{null, Colours.RED.getColour(), Colours.BLACK.getColour()};

    @Override
    public int createGraphics(final Topology t, final int width, final int height,
                              final Map<String, ImageSet> imageSets,
                              final int numPlayers,
                              final EnumSet<DisplayFlag> flags) {

        // Padding on every side so the glowing outline fits inside the image.
        final int margin = 10;
        if (width > 1 && height > 1) {
            for (int colour = 1; colour < COLOURS.length; colour++) {
                for (int size = 1; size <= 9; size++) {
                    // A square of size n spans n+1 cells per side, so size 3 covers 4 cell widths.
                    final int w = width * (size + 1);
                    int h = height * (size + 1);
                    final BufferedImage bi = new BufferedImage(w + margin * 2, h + margin * 2, BufferedImage.TYPE_INT_ARGB);
                    final Graphics2D g2d = bi.createGraphics();

                    final Shape s = new Rectangle2D.Double(margin, margin, w, h);
                    ImageProcessing.drawWithGlowingOutline(g2d, COLOURS[colour], s, 1, 9, 2);

                    final String key = key(colour, size);
                    // The anchor is the centre of the bottom-left corner cell, so the offset
                    // puts the rectangle on that cell's outer edges and the image above it.
                    imageSets.put(key, new ImageSet(-margin - width / 2, -h - margin + height / 2, 16, bi));
                }
            }
            return width;
        }

        return 1;
    }

    public static String key(int who, int size) {
        // who must be 0 to 2, and index 0 gives an empty name. Example: key(1, 3) is
        // SquareSkin-Red-sz3.
        String[] names = new String[]{"", "Red", "Black"};
        return SquareSkin.class.getSimpleName() + "-" + names[who] + "-sz" + String.valueOf(size);

    }
}
