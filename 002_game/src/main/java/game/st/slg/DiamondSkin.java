/*
 * Builds the same per-player bar images as a wall skin but with bars spanning the full cell
 * length, plus one black image filling the whole cell under the fixed key "X". Bars for directions
 * 1 and 3 share a tall narrow image, and directions 0 and 2 share a short wide one. All are stored
 * in the shared image map under keys made by key.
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

public class DiamondSkin extends BasePieceSkin
{
    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
                              EnumSet<DisplayFlag> flags)
    {
        AgentColour colours[] = AgentColour.values();
        for(int who=0;who<=numPlayers;who++)
        {
            // For a 60x60 cell this is a 10x60 bar running the whole cell height, and the wide bar
            // below is 60x10.
            BufferedImage imgE = rectangle(width / 6, height, colours[who].pieceColour);
            imageSets.put(key(who,1), new ImageSet(-imgE.getWidth() / 2, -imgE.getHeight() / 2, 17, imgE));
            imageSets.put(key(who,3), new ImageSet(-imgE.getWidth() / 2, -imgE.getHeight() / 2, 17, imgE));

            BufferedImage imgN = rectangle(width, height / 6, colours[who].pieceColour);
            imageSets.put(key(who,0), new ImageSet(-imgN.getWidth() / 2, -imgN.getHeight() / 2, 17, imgN));
            imageSets.put(key(who,2), new ImageSet(-imgN.getWidth() / 2, -imgN.getHeight() / 2, 17, imgN));
        }

        // The "X" image is made once, not per player, and is centred with the same offsets as the
        // bars.
        BufferedImage imgX = rectangle(width, height, Color.BLACK);
        imageSets.put("X", new ImageSet(-imgX.getWidth() / 2, -imgX.getHeight() / 2, 16, imgX));

        return -1;
    }

    public static String key(int who,int dirn)
    {
        // Keys read like "DiamondSkin#1/3" for player index 1 and direction 3; the "X" image is
        // stored outside this key scheme.
        return DiamondSkin.class.getSimpleName()+"#" +who+"/"+dirn;
    }

    /**
     * Utility to provide a rectangle image to fit the given dimensions and base colour.
     */
    private static BufferedImage rectangle(int width, int height, Color baseColour)
    {
        java.awt.image.BufferedImage img_master = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g2d_master = img_master.createGraphics();
        g2d_master.setPaint(baseColour);
        // The inset fill leaves a transparent one-pixel border on each side.
        g2d_master.fillRect(1, 1, width-2, height-2);

        return img_master;
    }

}
