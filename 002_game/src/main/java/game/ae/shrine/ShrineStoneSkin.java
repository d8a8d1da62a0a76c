/*
 * Builds stone images: index 0 is gold, used by ShrineGame for enclosing stones, and 1 to 3 are
 * white, blue and red, matching board values. Each key gets a normal image and an "x" variant from
 * shrimpify at 50, both offset by half the size so they centre on the cell; keys already present
 * are kept.
 */
package game.ae.shrine;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.StoneImage;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class ShrineStoneSkin extends BasePieceSkin {

    private static final Colours[] COLOURS = {
            Colours.GOLD, Colours.WHITE, Colours.BLUE, Colours.RED};

    @Override
    public int createGraphics(
            Topology t, int width, int height, Map<String, ImageSet> imageSets,
            int numPlayers, EnumSet<DisplayFlag> flags) {
        // Returns 1 without drawing when the area is too small.
        if ((width <= 1) || (height <= 1)) {
            return 1;
        }
        for (int who = 0; who < COLOURS.length; who++) {
            String key = key(who);
            if (!imageSets.containsKey(key)) {
                BufferedImage imgBall = new StoneImage(width, COLOURS[who].getColour());
                imageSets.put(key, new ImageSet(-width / 2, -height / 2,
                        16, imgBall));

                BufferedImage newImg = ImageProcessing.shrimpify(imgBall, 50);
                imageSets.put(key + "x", new ImageSet(-width / 2, -height / 2,
                        16, newImg));
            }
        }
        return width;
    }

    public static String key(int who) {
        return ShrineStoneSkin.class.getSimpleName() + "#" + who;
    }

}
