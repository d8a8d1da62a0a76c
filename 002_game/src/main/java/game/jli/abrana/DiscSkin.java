/*
 * Builds the disc images for three fixed colours and registers them in the shared image map under
 * per-colour string keys, each with an extra "x" variant. The returned spacing tells the caller
 * the size used.
 */
package game.jli.abrana;

import aiai.core.graphics.Colours;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class DiscSkin extends BasePieceSkin {
    private static final Color[] PIECE_COLS = new Color[] {
            Colours.BLACK.getColour(),
            Colours.RED.getColour(),
            Colours.GREEN.getColour(),
    };

    @Override
    public int createGraphics(Topology top, int width, int height,
                              Map<String, ImageSet> imageSets, int numPlayers,
                              EnumSet<DisplayFlag> flags) {
        // Discs take 80% of the smaller cell dimension, using integer maths: width 100 and height
        // 60 give 60*8/10 = 48.
        int spacing = Math.min(width, height) * 8/10;
        for (int colour = 0; colour < PIECE_COLS.length; colour++) {
            BufferedImage imgDisc = new DiscImage(spacing, PIECE_COLS[colour]);
            // Offsets of -spacing/2 put the image's centre on the draw point, so a 48-pixel disc
            // starts 24 pixels up and left.
            ImageSet imgSetA = new ImageSet(-spacing/2, -spacing/2, 16, imgDisc);
            imageSets.put(key(colour), imgSetA);
            // The variant comes from ImageProcessing.shrimpify with argument 50. It is stored
            // under the plain key with "x" appended, so callers can reach it by adding "x" to
            // key(colour).
            ImageSet imgSetB = new ImageSet(-spacing/2, -spacing/2, 16, ImageProcessing.shrimpify(imgDisc, 50));
            imageSets.put(key(colour) + "x", imgSetB);
        }
        return spacing;
    }

    // ----- Static methods --------------------------------------------------

    public static String key(int colour) {
        // Keys look like "DiscSkin#1", which keeps them apart from other skins' keys in the same
        // map.
        return DiscSkin.class.getSimpleName() + "#" + colour;
    }

}
