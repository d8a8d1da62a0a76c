/*
 * Builds three images for the player figure, normal, teleporting and dead, each at one and a half
 * times the cell size, and registers them under their identifier keys. The teleporting image is
 * made from the normal one through greyscale and shrimpify, and the dead image is read from its
 * own file. displayKeys always returns the normal key, whatever the state.
 */
package game.Robots;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

public class HumanSkin extends BasePieceSkin {
    public static final String HUMAN_IDENTIFIER = "US";
    public static final String DEAD_HUMAN_IDENTIFIER = "RIP";
    public static final String TELEPORTING_HUMAN_IDENTIFIER = "BEAM_ME_UP_SCOTTY";

    @Override public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
        BufferedImage img = loadScaledImage((int)(width*1.5), (int)(height*1.5), "RobotsUs2.png");
        // At 1.5 times the cell size, an x offset of -3/4 width centres the image and -height
        // lifts it: with width and height 40, the 60-pixel image spans -30 to 30 across and -40 to
        // 20 down.
        imageSets.put(HUMAN_IDENTIFIER, new ImageSet(-width * 3 / 4, -height, 16, img));
        img = ImageProcessing.toGreyscale(img);
        img = ImageProcessing.shrimpify(img, 100);
        imageSets.put(TELEPORTING_HUMAN_IDENTIFIER, new ImageSet(-width * 3 / 4, -height, 16, img));
        // The dead figure is loaded afresh from its own file rather than from the reworked image.
        img = loadScaledImage((int)(width*1.5), (int)(height*1.5), "RobotsRIP2.png");
        imageSets.put(DEAD_HUMAN_IDENTIFIER, new ImageSet(-width * 3 / 4, -height, 16, img));
        return width;
    }

    private BufferedImage loadScaledImage(int width, int height, String file) {
        try {
            URL url = ResourceUtilities.locateResource(getClass(), file);
            BufferedImage imgBitmap = ImageIO.read(url);
            ImageProcessing.awaitLoad(imgBitmap);
            BufferedImage img = ImageProcessing.scaledImage(imgBitmap, width, height, ImageProcessing.Fit.TRANSPARENT_PAD);
            ImageProcessing.makeTransparent(img);
            return img;
        } catch (IOException e) {
            e.printStackTrace();
            // On a read failure the stack trace is printed and null is returned.
            return null;
        }
    }

    @Override
    public String[] displayKeys(Object state) {
        return new String[] {HUMAN_IDENTIFIER};
    }
}
