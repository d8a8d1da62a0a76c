/*
 * Draws towers of stacked discs for each player colour and every height from 1 to maxHeight,
 * storing each under key(who,height). Images are drawn 4 pixels smaller than the cell and offset
 * to keep them centred. Sizes of 4 or less build nothing and return 1. Keys already in the map are
 * not redrawn.
 */
package world.piece.skin;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

/**
 * A stack of discs, one image per stack height.
 */
public class MonoStackSkin extends BasePieceSkin
{
    /**
     * This sets the tallest stack drawn and also the disc thickness, since each disc takes
     * size/(maxHeight+1). Keys do not include it, so changing it leaves cached images as they
     * were.
     */
    public int maxHeight = 5;

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets,
                                int numPlayers, EnumSet<DisplayFlag> flags)
    {
        // The 4-pixel margin needs more than 4 pixels to leave a drawable size.
        if (width>4 && height>4)
        {
        	AgentColour[] agents = AgentColour.values();
            // This takes agents.length, not length-1, and the loop is inclusive, so without a
            // count who runs from 0 up to agents.length.
            int numAgents = numPlayers>0? numPlayers : agents.length;
            for (int who=0; who<=numAgents; who++)
            {
                for (int howMany=1; howMany<=maxHeight; howMany++)
                {
                	String key = key(who,howMany);
                	
                	if (imageSets.containsKey(key))
                		continue;
                	
                    BufferedImage img = makePiece(width-4,who,howMany);
                    // The 2-pixel shift re-centres the smaller image. For example, width 40 gives
                    // a 36-pixel image at offset -18.
                    imageSets.put(key,
                            new ImageSet(2-width/2,2-height/2,16,img));
                }
            }
            return width;
        }
        return 1;
    }

    /**
     * Generate the dictionary key for the given color and height, if appropriate.
     */
    public static String key(int who,int height)
    {
        return MonoStackSkin.class.getSimpleName()+"#"+who+"/"+height;
    }

    private BufferedImage makePiece(int size, int who, int theight)
    {
        // Colour indices 0 to 2 use these fixed grey, white and black shades; higher indices take
        // their colours from AgentColour.
        Color[] TOWER_FILL = {Color.GRAY.brighter(),Color.WHITE,Color.BLACK.brighter()};
        Color[] TOWER_SHADE = {Color.GRAY.darker(),Color.WHITE.darker(),Color.BLACK};
        Color[] TOWER_BORDER = {Color.BLACK,Color.BLACK,Color.WHITE};

        BufferedImage img_master = new BufferedImage(size,size,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d_master = (Graphics2D) img_master.getGraphics();

        g2d_master.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g2d_master.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);

        // For example, size 36 with maxHeight 5 gives dh 6.
        int dh = size / (maxHeight+1); // oval height, disc thickness
        Color fill = (who < TOWER_FILL.length) ? TOWER_FILL[who] : AgentColour.forIndex(who).pieceColour;
        Color edge = (who < TOWER_BORDER.length) ? TOWER_BORDER[who] : AgentColour.forIndex(who).fgColour();
        Color top = (who < TOWER_SHADE.length) ? TOWER_SHADE[who] : AgentColour.forIndex(who).lowlightColour;

        if (theight>0)
        {
            // Discs are drawn bottom up. Disc i's oval sits at y = size-(i+1)*dh-2, so i=0 gives
            // 28 for size 36. The rectangle from 25 to 31 then hides the upper half of that
            // outline and joins it to the next disc, leaving only the lower arc as the tower side.
            for (int i=0; i<theight; i++)
            {
                g2d_master.setColor(fill);
                g2d_master.fillOval(0,size-(i+1)*dh-2,size,dh);
                g2d_master.setColor(edge);
                g2d_master.drawOval(0,size-(i+1)*dh-2,size,dh);
                g2d_master.setColor(fill);
                g2d_master.fillRect(0,size-(i+1)*dh-dh/2-2,size,dh);
            }
            g2d_master.setColor(top);
            // The cap sits one disc above the top disc; theight 2 at size 36 puts it at y 16,
            // drawn in the shade colour with an outline.
            g2d_master.fillOval(0,size-(theight+1)*dh-2,size,dh);
            g2d_master.setColor(edge);
            g2d_master.drawOval(0,size-(theight+1)*dh-2,size,dh);
            return img_master;
        }
        else
        {
        	// A height of 0 or less yields an empty transparent image; createGraphics only passes
        	// 1 or more.
        	return img_master;
    	}
    }
}
