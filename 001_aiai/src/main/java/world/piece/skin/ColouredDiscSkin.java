/*
 * Creates one disc image for each colour given to the constructor and stores it under key(index).
 */
package world.piece.skin;

import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class ColouredDiscSkin extends BasePieceSkin
    {
    /**
     * A colour's index in this array is the player number used in its key.
     */
    private final Color[] colours;

    public ColouredDiscSkin(final Color... colours)
        {
        this.colours = colours;
        }
    
    @Override
    public int createGraphics(final Topology t,
                              final int width, final int height, final Map<String, ImageSet> imageSets, final int numPlayers,
                              final EnumSet<DisplayFlag> flags)
        {
        // Too small to draw any discs.
        if (width <= 1 || height <= 1)
            return 1;

        for (int who = 0; who < colours.length; who++)
            {
            // Skipping a null keeps the later indexes unchanged, so that player simply has no
            // image.
            if (colours[who] == null)
                continue;
            
            BufferedImage imgDisc = new DiscImage(width, colours[who]);

            // The offsets use the disc image's own size, not the requested width and height.
            ImageSet imgSetA = new ImageSet(0 - imgDisc.getWidth() / 2, 0 - imgDisc.getHeight() / 2, 16, imgDisc);
            imageSets.put(key(who), imgSetA);
            }
    
        return width;
        }
    
    public static String key(int who)
        {
        return ColouredDiscSkin.class.getSimpleName() + "#" + who;
        }
    }
