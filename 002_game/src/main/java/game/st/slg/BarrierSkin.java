/*
 * Builds, for the colour of each player index from 0 up to numPlayers, the bar images used to draw
 * placed walls, and files them in the shared image map under keys made by key. Directions 1 and 3
 * share one tall narrow bar, and directions 0 and 2 share one short wide bar, so each side of a
 * cell looks up its image by its direction number.
 */
package game.st.slg;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class BarrierSkin extends BasePieceSkin
{
    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
                              EnumSet<DisplayFlag> flags)
    {
        AgentColour colours[] = AgentColour.values();
        for(int who=0;who<=numPlayers;who++)
        {
            // For a 60x60 cell this bar is 10x50, and the wide bar below is 50x10; integer
            // division truncates the sizes.
            BufferedImage imgE = rectangle(width / 6, height*5/6, colours[who].pieceColour);
            imageSets.put(key(who,1), new ImageSet(-imgE.getWidth() / 2, -imgE.getHeight() / 2, 17, imgE));
            imageSets.put(key(who,3), new ImageSet(-imgE.getWidth() / 2, -imgE.getHeight() / 2, 17, imgE));

            BufferedImage imgN = rectangle(width*5/6, height / 6, colours[who].pieceColour);
            imageSets.put(key(who,0), new ImageSet(-imgN.getWidth() / 2, -imgN.getHeight() / 2, 17, imgN));
            imageSets.put(key(who,2), new ImageSet(-imgN.getWidth() / 2, -imgN.getHeight() / 2, 17, imgN));
        }
        return -1;
    }

    public static String key(int who,int dirn)
    {
        // Keys read like "BarrierSkin#0/2" for player index 0 and direction 2, so callers must
        // build keys through this method to match what createGraphics stored.
        return BarrierSkin.class.getSimpleName()+"#" +who+"/"+dirn;
    }

    /**
     * Utility to provide a rectangle image to fit the given dimensions and base colour.
     */
    private static BufferedImage rectangle(int width, int height, Color baseColour)
    {
        java.awt.image.BufferedImage img_master = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g2d_master = img_master.createGraphics();
        g2d_master.setPaint(baseColour);
        // Filling from 1 to size-2 leaves a transparent one-pixel border on every side of the bar.
        g2d_master.fillRect(1, 1, width-2, height-2);

        return img_master;
    }
}
