/*
 * Loads four piece images, scales each to the cell width and registers it in the shared image map
 * under key(i), centred on the cell. The index order, rose then cross with white before black, is
 * the one Rosenkreuz.drawables uses to build its keys.
 */
package game.kato.rosenkreuz;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

public class RosenkreuzImageSkin extends BasePieceSkin {

    private static final String[] NAMES = {
        "rose1.png", "rose2.png",
        "cross1.png", "cross2.png"
    };

    @Override
    public int createGraphics(Topology t, int width, int height,
            Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
        // A width or height below two registers no images and returns 1.
        if (width <= 1 || height <= 1) return 1;

        for (int i=0; i<NAMES.length; ++i) {
            try {
                URL url = ResourceUtilities.locateResource(RosenkreuzImageSkin.class, NAMES[i]);
                BufferedImage originalImage = ImageIO.read(url); // may be null
                ImageProcessing.awaitLoad(originalImage);

                int size = width;
                BufferedImage finalImage = ImageProcessing.scaledImage(originalImage,
                        size, size, ImageProcessing.Fit.TRANSPARENT_PAD);
                // Negative half-size offsets centre the image on its cell.
                imageSets.put(key(i), new ImageSet(-finalImage.getWidth()/2, -finalImage.getHeight()/2, 16, finalImage));
            } catch (Exception ex) {
                // A failure on one image is printed and skips only that key, so the other images
                // still load.
                ex.printStackTrace();
            }
        }

        return width;
    }

    public static String key(int type) {
        return RosenkreuzImageSkin.class.getSimpleName() + "#" + type;
    }
}
