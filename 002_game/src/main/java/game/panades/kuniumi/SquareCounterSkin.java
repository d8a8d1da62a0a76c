/*
 * Builds a raised square tile image per player, stores each under a per-player key in the skin
 * image map, and returns the width it used.
 */
package game.panades.kuniumi;

import aiai.core.graphics.Colours;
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
    /**
     * Indexed by player or terrain number, with slot 0 unused.
     */
    private static final Color[] COLOURS = new Color[]{null, Colours.BLUE.getColour(), Colours.GREEN.getColour()};

    public SquareCounterSkin()
    {
        super();
    }

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
        // add square graphics
        for (int who = 1; who <= 2; ++who)
        {
            BufferedImage imgSquare = squareImage(width, COLOURS[who]);
            // Offsets of half the image size centre the square on the cell point.
            ImageSet imgSetA = new ImageSet(-imgSquare.getWidth()/2, -imgSquare.getHeight()/2, 16, imgSquare);
            imageSets.put(key(who), imgSetA);
        }
        return width;
    }

    static public String key(int who)
    {
        // The key is the class simple name, then '#', then the index, e.g. SquareCounterSkin#2.
        return SquareCounterSkin.class.getSimpleName()+"#"+who;
    }

    /**
     * Returns a width-by-width ARGB image filled edge to edge with a raised 3D rectangle in the
     * given colour; the height passed to createGraphics never affects the square's size.
     */
    private static BufferedImage squareImage(int width, Color baseColour)
    {
        int sz_master = width;
        BufferedImage img_master = new BufferedImage(sz_master, sz_master, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d_master = img_master.createGraphics();

        g2d_master.setPaint(baseColour);

        g2d_master.fill3DRect(0, 0, width, width, true);

        return img_master;
    }

}
