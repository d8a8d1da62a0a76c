/*
 * Loads the robot image scaled to one cell and registers it under ROBOT_IDENTIFIER, centred on the
 * drawing point; displayKeys returns that key for any state.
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

public class RobotSkin extends BasePieceSkin {
    public static final String ROBOT_IDENTIFIER = "THEM";

    @Override public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
        BufferedImage img = loadScaledImage(width, height, "RobotsThem2.png");
        // The negative half-size offsets centre the image, so a 32-pixel cell gives -16, -16.
        imageSets.put(ROBOT_IDENTIFIER, new ImageSet(-width / 2, -height / 2, 16, img));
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
            // An unreadable file yields null after its stack trace is printed.
            return null;
        }
    }

    @Override
    public String[] displayKeys(Object state) {
        return new String[] {ROBOT_IDENTIFIER};
    }
}
