/*
 * Makes one disc image per player index from 1 up to numPlayers, coloured from a fixed palette,
 * and stores it under key(who) for drawing on collected tiles.
 */
package game.st.slg;

import aiai.core.graphics.Colours;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Skin showing a disc in the owner's colour on collected tiles.
 */
public class DiscSkin extends BasePieceSkin
{
    /**
     * Indexed by player number; slot 0 is null because index 0 gets no disc.
     */
    private static final Color[] COLOURS = new Color[]{
            null,
            Colours.IVORY.getColour(),
            Colours.SOFT_BLACK_1.getColour()
    };

    @Override
    public int createGraphics(Topology graph, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
                              EnumSet<DisplayFlag> flags)
    {
        // Cells of one pixel or less get no images, and the method returns 1 instead of the width.
        if(width<=1 || height<=1) return 1;

        for(int who=1;who<=numPlayers;who++)
        {
            // The disc is sized from half the cell width and centred by the offsets below.
            java.awt.image.BufferedImage imgDisc = new DiscImage(width/2, COLOURS[who]);
            ImageSet imgSetA = new ImageSet(-imgDisc.getWidth() / 2, -imgDisc.getHeight() / 2, 16, imgDisc);
            imageSets.put(key(who), imgSetA);
        }


        return width;
    }

    public static String key(int who)
    {
        return DiscSkin.class.getSimpleName()+"#" +who;
    }
}
