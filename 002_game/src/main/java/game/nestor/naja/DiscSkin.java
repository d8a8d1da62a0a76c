/*
 * Builds one disc image set per player and stores each in the shared image map under a per-player
 * key. The disc colour comes from a fixed palette indexed by player number. Naja draws these discs
 * on cells of regions a player owns.
 */
package game.nestor.naja;

import aiai.core.graphics.Colours;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class DiscSkin extends BasePieceSkin {

    /**
     * Slot 0 is unused because players are numbered from 1, so only players 1 to 4 have a colour
     * here.
     */
    private static final Color[] COLOURS = {
        null,
        Colours.WHITE.getColour(),
        Colours.BLACK.getColour(),
        Colours.GRAY.getColour(),
        Colours.PURPLE.getColour()
    };

    @Override
    public int createGraphics(Topology t, int width, int height,
            Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
        // Sizes too small to draw produce no images, and 1 is returned as the spacing.
        if (width <= 1 || height <= 1) {
            return 1;
        }
        for (int who = 1; who <= numPlayers; who++) {
            BufferedImage imgDisc = new DiscImage(width / 2, COLOURS[who]);
            // The disc is half the cell width and centred in the width-by-height box, then moved
            // by minus the height. For width 40, a 20-pixel disc sits 10 pixels in.
            ImageSet imgSetA = new ImageSet(
                    (width - imgDisc.getWidth()) / 2,
                    (height - imgDisc.getHeight()) / 2 - height,
                    16, imgDisc);
            imageSets.put(key(who), imgSetA);
        }
        return width;
    }

    /**
     * The key is the class's simple name, '#', then the player number, for example DiscSkin#2.
     */
    public static String key(int who) {
        return DiscSkin.class.getSimpleName() + "#" + who;
    }
}
