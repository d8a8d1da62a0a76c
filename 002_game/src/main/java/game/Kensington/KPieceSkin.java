/*
 * Builds disc images for three owners and stores each under a key from key(). It also stores a
 * shrimpified copy under the same key with an "x" added.
 */
package game.Kensington;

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

public class KPieceSkin extends BasePieceSkin {

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
            EnumSet<DisplayFlag> flags) {
        // For sizes of one pixel or less nothing is built, and 1 is returned.
        if (width <= 1 || height <= 1) {
            return 1;
        }
        // The index is the owner: 0 is dark grey, 1 (RED) is red and 2 (BLUE) is blue.
        final Color[] agents = {Color.DARK_GRAY, Color.RED, Color.BLUE};
        for (int who = 0; who < agents.length; ++who) {
            // normal
            BufferedImage imgDisc = new DiscImage(width, agents[who]);
            // Both image sets are given offsets of minus half the width and minus half the height.
            ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, imgDisc);
            imageSets.put(key(who), imgSetA);
            // shrimpified variant, keyed with an "x" suffix
            ImageSet imgSetB = new ImageSet(-width / 2, -height / 2, 16,
                    ImageProcessing.shrimpify(imgDisc, 50));
            imageSets.put(key(who) + "x", imgSetB);
        }
        return width;
    }

    /**
     * For example, key(2) gives "KPieceSkin#2", and its shrimpified variant is stored as
     * "KPieceSkin#2x".
     */
    public static String key(int who) {
        return KPieceSkin.class.getSimpleName() + "#" + who;
    }
}
