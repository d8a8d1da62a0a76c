/*
 * Loads one bonfire picture, makes its background transparent and scales it into a square as large
 * as the smaller cell dimension. It registers the result under a single fixed key, which Naja uses
 * for every bonfire cell. Any exception while loading is printed and swallowed, so the map can
 * lack the key while the spacing is still returned. The image is moved up by one spacing, the same
 * as the other piece images.
 */
package game.nestor.naja;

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

public class FireSkin extends BasePieceSkin {

    private static final String IMAGE = "bonfire200.png";

    @Override
    public int createGraphics(Topology t, int width, int height,
            Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
        // A square side keeps the picture undistorted, so a 40x30 cell gives a 30x30 image.
        int spacing = Math.min(width, height);
        try {
            BufferedImage master = loadImage(IMAGE, spacing, spacing);
            ImageSet imgSetA = new ImageSet((0), -spacing,
                    16, master);
            imageSets.put(key(), imgSetA);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spacing;
    }

    /**
     * Exceptions from locating, reading or scaling pass up to createGraphics, which catches
     * Exception.
     */
    private final BufferedImage loadImage(String path, int width, int height)
            throws IOException {
        URL url = ResourceUtilities.locateResource(getClass(), path);
        BufferedImage imgBitmap = ImageIO.read(url);
        ImageProcessing.makeTransparent(imgBitmap);
        // TRANSPARENT_PAD fills any leftover area with transparent pixels rather than cropping.
        return ImageProcessing.scaledImage(imgBitmap, width, height,
                ImageProcessing.Fit.TRANSPARENT_PAD);
    }

    public static String key() {
        return FireSkin.class.getSimpleName();
    }
}
