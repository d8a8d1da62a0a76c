/*
 * Draws die images for Chase pieces. For each player it paints a rounded square in that player's
 * colour with a white outline. For each pip count from 0 to 6 it then copies that square and adds
 * white spots. Every image is stored twice in imageSets: full size under key(count, player), and
 * shrunk by shrimpify under the same key with "x" appended. ChaseGame.drawables looks images up by
 * this key.
 */
package game.chase;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class ChasePieceSkin extends BasePieceSkin
{
    /**
     * Spot centres as fractions of the image size, one row per pip count; row 0 is empty, so a
     * zero-pip die draws as a blank face. E.g. five pips sit at (0.3,0.3), (0.7,0.3), (0.5,0.5),
     * (0.3,0.7) and (0.7,0.7).
     */
    private static final double[][] COORDS_X =
        {
                {},
                {0.5},
                {0.3, 0.7},
                {0.3, 0.5, 0.7},
                {0.3, 0.7, 0.3, 0.7},
                {0.3, 0.7, 0.5, 0.3, 0.7},
                {0.3, 0.5, 0.7, 0.3, 0.5, 0.7}
        };

    private static final double[][] COORDS_Y =
        {
                {},
                {0.5},
                {0.3, 0.7},
                {0.3, 0.5, 0.7},
                {0.3, 0.3, 0.7, 0.7},
                {0.3, 0.3, 0.5, 0.7, 0.7},
                {0.3, 0.3, 0.3, 0.7, 0.7, 0.7}
        };

    /**
     * Face colours indexed by player number, so player 1 is blue and player 2 red.
     */
    private static final Color[] COLOURS
            = { null, Colours.BLUE.getColour(), Colours.RED.getColour() };


    @Override
    /** Create graphics objects */
    public int createGraphics(Topology t, int ww, int hh,
            Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
        for(int who=0;who<=numPlayers;++who)
        {
            // The face covers nine tenths of the cell and is inset by a twentieth of that width.
            // E.g. a 100-pixel cell gives a 90-pixel image with the square drawn from 4 to 86.
            final int width = ww*9/10;
            final int height = hh*9/10;
            final BufferedImage bi 
                = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2dMaster = bi.createGraphics();
            g2dMaster.setColor(COLOURS[who]);
            final int off = width/20;
            final RoundRectangle2D rr = new RoundRectangle2D.Double(off, off, width-2*off, height-2*off, 30.0, 30.0);
            g2dMaster.fill(rr);
            g2dMaster.setColor(Color.WHITE);
            g2dMaster.draw(rr);
            
            // Each pip count starts from a fresh copy of the blank face, so spots from one count
            // do not carry into the next.
            for(int ct=0;ct < COORDS_Y.length;++ct)
            {
                BufferedImage img = ImageProcessing.deepCopy(bi);
                final Graphics2D g2d = (Graphics2D)img.getGraphics();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, 
                           RenderingHints.VALUE_RENDER_QUALITY);
                g2d.setColor(Color.WHITE);
                for(int spot = 0; spot < COORDS_X[ct].length; ++spot)
                {
                    // Spots are a fifth of the image in diameter and are centred on their
                    // fractional position by subtracting half the diameter.
                    final int w= width/5;
                    final int h = height/5; 
                    final Ellipse2D circle = new Ellipse2D.Double(
                            width*COORDS_X[ct][spot] - w/2, 
                            height*COORDS_Y[ct][spot] - h/2, 
                            w, h);
                    g2d.fill(circle);
                 }     
                ImageSet imgSetA = new ImageSet(-width/2, -height/2, 16, img);
                imageSets.put(key(ct, who), imgSetA);      

                ImageSet imgSetB = new ImageSet(-width/2, -height/2, 16, ImageProcessing.shrimpify(img, 100));
                imageSets.put(key(ct, who)+"x", imgSetB);         
            }
        }
        return ww;
   }    
    
    /**
     * Keys read like ChasePieceSkin#2@5 for player 2 with five pips; drawables must build the same
     * string.
     */
    public static String key(int ct, int who)
    {
        return ""+ChasePieceSkin.class.getSimpleName()+"#"+who+"@"+ct;
    }
}
