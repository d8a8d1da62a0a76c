/*
 * Builds one raised square tile for each colour index from 1 upward and stores each in the shared
 * image map under key(who). Drawing code can then fetch the tile for a layer by that layer's
 * index.
 */
package game.silverman.permute;

import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class SquareCounterSkin extends BasePieceSkin
{
    private final Color[] COLOURS;
    
    public SquareCounterSkin(Color[] COLOURS)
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
        // Starting at 1 leaves colour 0 without a square tile, whereas DiscSkin also makes an
        // image for index 0.
        for (int who=1;who<COLOURS.length;who++)
            {
            BufferedImage imgSquare = squareImage(width,COLOURS[who]);
            // A width of 40 gives a 40 by 40 tile whose set is offset by -20 in each direction.
            ImageSet imgSetA = new ImageSet(-imgSquare.getWidth()/2,-imgSquare.getHeight()/2,16,imgSquare);
            imageSets.put(key(who), imgSetA);
            }
        
        return width;
    }
    
    public static String key(int who)
        {
        return SquareCounterSkin.class.getSimpleName()+"#"+who;
        }
    
    private static BufferedImage squareImage(int width, Color baseColour)
    {
        int sz_master = width;

        BufferedImage img_master = new BufferedImage(sz_master, sz_master, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d_master = img_master.createGraphics();
        g2d_master.setPaint(baseColour);
        // The final true draws the square's edges raised rather than sunken.
        g2d_master.fill3DRect(0,0,width,width,true);
        
        return img_master;
    }
}
