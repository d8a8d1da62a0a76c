/*
 * Loads one pawn bitmap for each player from resources, makes it transparent and scales it to a
 * hex-shaped cell size. Each result is registered under a per-player key, with an "x" variant
 * alongside it. A resource that fails to load is reported and skipped, so its keys never reach the
 * map.
 */
package game.jli.abrana;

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

public class PieceSkin extends BasePieceSkin {
    /**
     * Index 0 is null so that array indices match player numbers. This is why createGraphics
     * starts its loop at 1.
     */
    static final String[] IMAGES = {
            null,
            "pawn_red.png",
            "pawn_green.png"
    };

    @Override
    public int createGraphics(Topology top, int width, int height, Map<String, ImageSet> imageSets,
                              int numPlayers, EnumSet<DisplayFlag> flags) {
        int spacing = Math.min(width, height);
        for (int idx = 1; idx < IMAGES.length; idx++) {
            renderForHex(imageSets, spacing, idx);
        }
        return spacing;
    }

    private void renderForHex(Map<String, ImageSet> imageSets, int spacing, int idx) {
        // spacing/2 is integer division done before the widening, so an odd spacing of 101 gives
        // cX = 50.0.
        double cX = spacing/2;
        // spacing/√3 is used as the vertical half-extent for the hex layout: spacing 60 gives cY ≈
        // 34.64.
        double cY = spacing/Math.sqrt(3.0);
        try {
            URL url = ResourceUtilities.locateResource(getClass(), IMAGES[idx]);
            BufferedImage imgBitmap = ImageProcessing.awaitLoad(ImageIO.read(url));
            ImageProcessing.makeTransparent(imgBitmap);
            // The cast binds before the arithmetic. For spacing 60 the target is 30*2 = 60 wide
            // and (int)34.64*3/2 = 34*3/2 = 51 high, with any unused area padded transparently.
            BufferedImage img = ImageProcessing.scaledImage(imgBitmap, (int)cX * 2, (int)cY * 3/2, ImageProcessing.Fit.TRANSPARENT_PAD);

            // Offsets of half the scaled width and height centre the image on the cell's draw
            // point.
            imageSets.put(key(idx), new ImageSet(-img.getWidth()/2, -img.getHeight()/2, 16, img));
            // The "x" variant is made with ImageProcessing.shrimpify at argument 100 from the
            // already scaled image.
            imageSets.put(key(idx) + "x", new ImageSet(-img.getWidth()/2, -img.getHeight()/2, 16, ImageProcessing.shrimpify(img, 100)));
        } catch (IOException e) {
            // The failure is only printed, so a missing image leaves this player without PieceSkin
            // keys while later players still load.
            e.printStackTrace();
        }
    }

    // ----- Static methods --------------------------------------------------

    public static String key(int idx) {
        return PieceSkin.class.getSimpleName() + "#" + idx;
    }
}
