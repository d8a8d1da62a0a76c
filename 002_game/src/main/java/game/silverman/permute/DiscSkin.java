/*
 * Builds one disc image for each entry in the supplied colour array, index 0 included. Each disc
 * is stored in the shared image map under key(who), so drawing code can fetch a disc by the same
 * colour index.
 */
package game.silverman.permute;

import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class DiscSkin extends BasePieceSkin
{
    private final Color[] COLOURS;
    
    public DiscSkin(Color[] COLOURS)
    {
        this.COLOURS = COLOURS;
    }

    @Override
    public int createGraphics
        (
        final Topology t,
        int width,
        int height,
        final Map<String, ImageSet> imageSets,
        final int numPlayers,
        final EnumSet<DisplayFlag> flags
        )
    {
        for (int who=0;who<COLOURS.length;who++)
            {
            // For a width of 40 the disc is built from 20, and its set is offset by minus half the
            // image's width and height.
            BufferedImage imgDisc = new DiscImage(width/2,COLOURS[who]);
            ImageSet imgSetA = new ImageSet(-imgDisc.getWidth()/2,-imgDisc.getHeight()/2,16,imgDisc);
            imageSets.put(key(who), imgSetA);
            }
        
        return -1;
    }
    
    public static String key(int who)
        {
        // Keys look like "DiscSkin#2"; SquareCounterSkin builds its keys from its own class name,
        // so the two never clash.
        return DiscSkin.class.getSimpleName()+"#"+who;
        }
}
