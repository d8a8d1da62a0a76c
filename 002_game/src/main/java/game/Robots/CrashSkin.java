/*
 * Supplies the crash image: createGraphics loads a picture scaled to one cell and registers it
 * under CRASH_IDENTIFIER, and displayKeys returns that key whatever the state.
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

public class CrashSkin extends BasePieceSkin {
    public static final String CRASH_IDENTIFIER = "CRASH";

    @Override public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
        BufferedImage img = loadScaledImage(width, height, "RobotsCrash2.png");
        // Offsets of minus half the width and height centre the image on the drawing point, so a
        // width of 40 gives an x offset of -20.
        imageSets.put(CRASH_IDENTIFIER, new ImageSet(-width / 2, -height / 2, 16, img));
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
            // A failed read prints the stack trace and returns null, and that null is then stored
            // in the image set.
            return null;
        }
    }

    @Override
    public String[] displayKeys(Object state) {
        return new String[] {CRASH_IDENTIFIER};
    }
}
