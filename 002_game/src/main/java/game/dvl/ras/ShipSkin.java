package game.dvl.ras;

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

/**
 * Skin that cuts ship and pirate images from a single sheet and registers them under keys made by
 * key(idx).
 */
public class ShipSkin extends BasePieceSkin {

    // position of each tile in the source image and its display size
    // first value is the pixel row, second the pixel column,
    // third the scale in percent of the cell size
    private static final int[][] COORDS = new int[][] {
    // row, col, scale
    { 0, 0, 100 }, // light round
            { 0, 407, 100 }, // dark square
            { 0, 794, 70 }, // pirate - light
            { 390, 0, 100 }, // dark round
            { 390, 407, 100 }, // light square
            { 390, 794, 70 } // pirate - dark
    };

    static final int SHIP_LIGHT_ROUND = 0;
    static final int SHIP_DARK_SQUARE = 1;
    static final int PIRATE_LIGHT = 2;
    static final int SHIP_DARK_ROUND = 3;
    static final int SHIP_LIGHT_SQUARE = 4;
    static final int PIRATE_DARK = 5;

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
        try {
            final URL url = ResourceUtilities.locateResource(ShipSkin.class, "all.jpg");
            final BufferedImage img = ImageIO.read(url);
            ImageProcessing.awaitLoad(img);
            for (int idx = 0; idx < COORDS.length; ++idx) {
                String key = key(idx);
                // getSubimage takes x (column) first, so column and row are swapped here. Every
                // tile is a 390-pixel square.
                BufferedImage tile = img.getSubimage(COORDS[idx][1], COORDS[idx][0], 390, 390);
                // Copied into ARGB so green can be made transparent; the JPEG source has no alpha
                // channel.
                BufferedImage sub = new BufferedImage(tile.getWidth(), tile.getHeight(), BufferedImage.TYPE_INT_ARGB);
                sub.createGraphics().drawImage(tile, 0, 0, null);
                ImageProcessing.makeGreenTransparent(sub);
                sub = ImageProcessing.trim(sub);
                sub = ImageProcessing.scaledImage(sub,
                        width * COORDS[idx][2] / 100,
                        height * COORDS[idx][2] / 100,
                        ImageProcessing.Fit.TRANSPARENT_PAD);
                if (COORDS[idx][2] == 100) {
                    // only full-size ship tiles are contracted; pirates are already drawn smaller
                    ImageProcessing.contractImage(sub, 2);
                }
                imageSets.put(key, new ImageSet(-sub.getWidth() / 2, -sub.getHeight() / 2, 16, sub));
                // The "x" variant is a half-size image registered under the same key with "x"
                // appended.
                imageSets.put(key + "x", new ImageSet(-sub.getWidth() / 2, -sub.getHeight() / 2, 16,
                        ImageProcessing.shrimpify(sub, 50)));
            }
            return width;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return width;
    }

    public static String key(int idx) {
        // Keys are the class name plus an index, for example "ShipSkin#3" for a dark round ship.
        return ShipSkin.class.getSimpleName() + "#" + idx;
    }
}
