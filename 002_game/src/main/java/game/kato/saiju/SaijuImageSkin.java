/*
 * Cuts one sprite sheet into twelve piece images, one for each colour (white, yellow, pink,
 * shadow) and symbol type (snow, flower, moon). Each tile's black background is made transparent,
 * then the tile is trimmed and scaled to the requested size. It is stored under the name from key,
 * with a shrimpified copy stored under that name plus "x". createGraphics returns width whether
 * loading succeeds or fails, and 1 when either size is 1 or less.
 */
package game.kato.saiju;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

/**
 * Image based pieces.
 */
public class SaijuImageSkin extends BasePieceSkin
{
    private static final int IMG_W = 250;
    private static final int IMG_H = 250;
    static final int
            WHITE = 0,
            YELLOW = 1,
            PINK = 2,
            SHADOW = 3;
    /**
     * These are the pixel origins of the tiles in the sheet: X_OFFSETS is indexed by type and
     * Y_OFFSETS by colour, and each tile is IMG_W by IMG_H. For example, PINK MOON is read from
     * (758, 671).
     */
    private static final int[] X_OFFSETS = {0, 385, 758};
    private static final int[] Y_OFFSETS = {0, 330, 671, 1035};
    static final int SNOW = 0;
    static final int FLOWER = 1;
    static final int MOON = 2;

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
        if (width > 1 && height > 1)
        {
            try
            {
                URL url = ResourceUtilities.locateResource(SaijuImageSkin.class, "saiju_symbols.png");

                BufferedImage img = ImageIO.read(url);
                ImageProcessing.awaitLoad(img);

                for (int colour = 0; colour < 4; colour++)
                    for (int type = 0; type < 3; type++)
                    {
                        String key = key(colour, type);
                        BufferedImage tile = img.getSubimage(X_OFFSETS[type], Y_OFFSETS[colour], IMG_W, IMG_H);

                        // Copying the tile into an ARGB image gives it an alpha channel, so the
                        // fill below can write fully transparent pixels.
                        BufferedImage sub = new BufferedImage(tile.getWidth(), tile.getHeight(), BufferedImage.TYPE_INT_ARGB);
                        sub.createGraphics().drawImage(tile, 0, 0, null);

                        // Make the black background transparent.
                        ImageProcessing.avoidFill(sub, 0, 0, Color.BLACK, new Color(0, 0, 0, 0));

                        sub = ImageProcessing.trim(sub);

                        sub = ImageProcessing.scaledImage(sub, width, height, ImageProcessing.Fit.TRANSPARENT_PAD);

                        // Offsets of minus half the width and height centre the image on its cell
                        // position.
                        imageSets.put(key, new ImageSet(-sub.getWidth() / 2, -sub.getHeight() / 2, 16, sub));
                        // add shrimp images.
                        imageSets.put(key + "x", new ImageSet(-sub.getWidth() / 2, -sub.getHeight() / 2, 16, ImageProcessing.shrimpify(sub, 50)));
                    }

                return width;
            } catch (Exception e)
            {
                // On a failure the stack trace is printed and width is still returned. imageSets
                // keeps any tiles that were added before the error.
                e.printStackTrace();
            }

            return width;
        } else
        {
            return 1;
        }
    }

    /**
     * Names take the form SaijuImageSkin#colour/type. For example, key(PINK, MOON) gives
     * SaijuImageSkin#2/2.
     */
    public static String key(int colour, int type)
    {
        return SaijuImageSkin.class.getSimpleName() + "#" + colour + "/" + type;
    }
}
