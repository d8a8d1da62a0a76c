/*
 * Draws one glowing-outlined ellipse per colour for five player indices. Each is registered in
 * imageSets under ClimberSkin#<index> and anchored at minus half its size.
 */
package game.CantStop;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class ClimberSkin extends BasePieceSkin {
    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
        // If either size is 1 or less, no images are created and the return value is 1.
        if (width <= 1 || height <= 1) {
            return 1;
        }
        Colours agents[] = new Colours[]{Colours.WHITE, Colours.COBALT_GREEN, Colours.RED, Colours.BLUE_VIOLET, Colours.BANANA};
        // Inset r: width 100 gives r = 10, so the ellipse spans 10 to 90. The same r is also
        // passed to drawWithGlowingOutline.
        int r = width / 10;
        for (int who = 0; who < agents.length; who++) {
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            ImageProcessing.drawWithGlowingOutline(img.createGraphics(), agents[who].getColour(), new Ellipse2D.Double(r, r, width - 2 * r, height - 2 * r), 1, r, 2);
            ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, img);
            imageSets.put(key(who), imgSetA);
        }
        return width;

    }

    public static String key(int who) {
        return ClimberSkin.class.getSimpleName() + "#" + who;
    }
}
