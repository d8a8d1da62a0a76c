/*
 * Builds the piece images: a disc for each of players 1 and 2 and a quarter-size neutral marker
 * disc, each stored in the supplied map under key(who). Discs are 117% of the requested size and
 * that enlarged width is returned; for example w = 60 gives 7020/100 = 70, and the marker is 70/4
 * = 17 pixels wide.
 */
package game.walton.dale.muster;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Piece skin for Muster.
 */
public class MMPiece extends BasePieceSkin
{
    /**
     * Indexed by player number, with 0 used for the small marker.
     */
    private static final Color[] FILL = new Color[]
    {
            Colours.IVORY.getColour(), // neutral
            new Color(0, 26, 124), // player1
            new Color(238, 155, 155) // player2
    };

    private static final Color[] EDGE = new Color[]
    {
            Colours.GRAPHITE.getColour(), // neutral
            Colours.GRAPHITE.getColour(), // player1
            Colours.GRAPHITE.getColour() // player2
    };

    @Override
    public int createGraphics(Topology t, int w, int h, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
    	
    	int width = (w * 117) / 100; 
    	int height = (h * 117) / 100;
    	for (int who = 1; who <= 2; who++)
        {
            // render to a buffered image
            BufferedImage img_master = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2d = img_master.createGraphics();

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            g2d.setPaint(EDGE[who]);
            // Graphite disc first, then the player colour inset by one pixel, leaving a thin dark
            // rim.
            g2d.fillOval(1, 1, width - 1, height - 1);
            g2d.setPaint(FILL[who]);
            g2d.fillOval(2, 2, width - 3, height - 3);

            // Negative half-size offsets centre the disc on the cell position.
            ImageSet man = new ImageSet(-(width / 2), -(height / 2), 16, img_master);
            imageSets.put(key(who), man);
        }
    	
    	// small neutral marker
    	BufferedImage img_master = new BufferedImage(width/4, height/4, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img_master.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
               
        g2d.setPaint(EDGE[0]);
        g2d.fillOval(1, 1, width/4 - 1, height/4 - 1);
        g2d.setPaint(FILL[0]);
        g2d.fillOval(2, 2, width/4 - 3, height/4 - 3);
        
        
        // Same centring, using the quarter-size dimensions.
        ImageSet man = new ImageSet(-(width/4) / 2, -(height/4) / 2, 16, img_master); // send smaller images
        imageSets.put(key(0), man); // store with key index 0
        
        return width;
    }

    /**
     * Also used by MakeMuster.drawables, so both sides agree on keys; player 1 gives "MMPiece#1".
     */
    public static String key(int who)
    {
        return MMPiece.class.getSimpleName() + "#" + who;
    }
}
