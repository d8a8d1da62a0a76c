package game.nick_bentley.blooms;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.StoneImage;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Skin for the pieces in "Blooms" game.
 *
 */
public class BloomSkin extends BasePieceSkin {
    /**
     * Index is the piece id 0..4, which the loop in createGraphics reads in full.
     */
    private static final Color[] COLOURS = { Colours.GRAY.getColour(), Colours.RED.getColour(), Colours.BLUE.getColour(), Colours.ORANGE.getColour(), Colours.CYAN.getColour() };

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String,ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
// If image is too small, use a 1px square shape!
        if (width <= 1 || height <= 1) {
            // Below 2px no images are built, and the caller receives a size of 1.
            return 1;
        }

        for (int who = 0; who <= 4; ++who) {
            String key = key(who);

            // Existing sets are kept, so images already in the map for a key are not rebuilt.
            if (!imageSets.containsKey(key)) {

                BufferedImage imgBall = new StoneImage(width, COLOURS[who]);

// Define a static ImageSet with this image...
                imageSets.put(key, new ImageSet(-width / 2, -height / 2, 16, imgBall));

// Define one we can use for showing potential moves...
                imageSets.put(key + "x", new ImageSet(-width / 2, -height / 2, 16, ImageProcessing.shrimpify(imgBall, 100)));
            }
        }

        return width;
    }
    public static String key(int who) { return BloomSkin.class.getSimpleName() + "#" + who; }
}
