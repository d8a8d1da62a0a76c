/*
 * Loads one explosion image from the resources the first time a drawer's image-set map lacks it,
 * scales it to three times the cell size and stores it under its resource path. createGraphics
 * reports width as the size produced, or 1 when either dimension is 1 or less, in which case
 * nothing is loaded.
 */
package game.chess;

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

/**
 * ExplosionSkin
 *
 */
public final class ExplosionSkin extends BasePieceSkin {
    /** The base image name. */
    private static final String filename = "img/explosion.png";

    /** {@inheritDoc} */
    @Override
    public int createGraphics(final Topology t,
                              final int width,
                              final int height,
                              final Map<String, ImageSet> imageSets,
                              final int numPlayers,
                              final EnumSet<DisplayFlag> flags) {
        // Degenerate sizes return 1 without loading anything.
        if ((width <= 1) || (height <= 1)) {
            return 1;
        }

        // Check we haven't already been created.
        final String key = key();
        // The set is shared through the map key, so later calls with a different cell size keep
        // the image scaled for the first call.
        if (imageSets.containsKey(key)) {
            return width;
        }

        try {
            final URL url = ResourceUtilities.locateResource(this.getClass(), filename);
             final BufferedImage imgBitmap = ImageIO.read(url);
             ImageProcessing.awaitLoad(imgBitmap);
             // A 40×40 cell gives a 120×120 padded image with offsets of −60, half its size.
             final BufferedImage img =
                     ImageProcessing.scaledImage(imgBitmap,
                                                 3 * width,
                                                 3 * height,
                                                 ImageProcessing.Fit.TRANSPARENT_PAD);

            imageSets.put(key, new ImageSet((-3 * width) / 2,
                                            (-3 * height) / 2,
                                            16,
                                            img));
        } catch (final IOException e) {
            // On a read failure nothing is stored, so the next call tries again.
            e.printStackTrace();
        }

        return width;
    }

    /**
     * @return the key for this skin.
     */
    public static final String key() {
        // The resource path doubles as the image-set key.
        return filename;
    }
}
