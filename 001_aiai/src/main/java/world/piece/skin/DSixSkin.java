/*
 * Builds six-sided die faces for each player colour. It draws a rounded tile in the colour's piece
 * colour with a highlight outline, then makes one copy per spot count from 0 to 6 and places spots
 * from the two coordinate tables. Each face is stored in the caller's map under key(ct,who), with
 * a shrimpify copy under the same key plus "x". The method returns the width it was given.
 */
package world.piece.skin;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class DSixSkin extends BasePieceSkin {
    /**
     * Row n holds the x fractions of the n spots for a roll of n, and row 0 is empty, which gives
     * a blank face. Each row must be the same length as the matching COORDS_Y row, because the
     * spot loop takes its count from this table and indexes both.
     */
    private static final double[][] COORDS_X =
        {{},
          {0.5},
          {0.3,0.7},
          {0.3,0.5,0.7},
          {0.3,0.7,0.3,0.7},
          {0.3,0.7,0.5,0.3,0.7},
          {0.3,0.5,0.7,0.3,0.5,0.7}};
    private static final double[][] COORDS_Y =
        {{},
         {0.5},
         {0.3,0.7},
         {0.3,0.5,0.7},
         {0.3,0.3,0.7,0.7},
         {0.3,0.3,0.5,0.7,0.7},
         {0.3,0.3,0.3,0.7,0.7,0.7}};

    @Override
    public int createGraphics(Topology t, int width, int height,
            Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
    	AgentColour[] agents = AgentColour.values();
        // The loop below is inclusive, so numPlayers 2 gives colours 0, 1 and 2, and a count of 0
        // or less gives every colour; numPlayers must stay below AgentColour.values().length.
        int maxAgents = numPlayers > 0 ? numPlayers : agents.length-1;
        for (int who=0; who<=maxAgents; who++)
        {
            BufferedImage bi = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2dMaster = bi.createGraphics();
            g2dMaster.setColor(agents[who].pieceColour);
            // The tile is inset by a twentieth of the width on each side, so width 60 gives off 3
            // and a rectangle 54 wide starting at 3. The corner arc stays 30 at any size.
            int off = width/20;
            RoundRectangle2D rr = new RoundRectangle2D.Double(off,off,width-2*off,height-2*off,30,30);
            g2dMaster.fill(rr);
            g2dMaster.setColor(agents[who].highlightColour);
            g2dMaster.draw(rr);

            for (int ct=0; ct<COORDS_Y.length; ct++)
            {
                // The copy keeps each face's spots off the shared base tile; drawing on bi
                // directly would pile every earlier face's spots onto the later faces.
                BufferedImage img = ImageProcessing.deepCopy(bi); // one face image per number of spots
                Graphics2D g2d = (Graphics2D) img.getGraphics();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

                g2d.setColor(agents[who].fgColour());
                for (int spot=0; spot<COORDS_X[ct].length; spot++)
                {
                    // A spot is a fifth of the face across. For width 60, w is 12, and a spot at
                    // fraction 0.3 is centred at 18, so its left edge is at 12.
                    int w = width/5;
                    int h = height/5;
                    // Coords are fractions of the face; scale to pixels and centre the spot on them
                    Ellipse2D circle = new Ellipse2D.Double(width *COORDS_X[ct][spot] - w/2,
                                                             height*COORDS_Y[ct][spot] - h/2,
                                                             w,
                                                             h);
                    g2d.fill(circle);
                }
                // The negative half-size offsets centre the image on its anchor point.
                ImageSet imgSetA = new ImageSet(-width/2,-height/2,16,img);
                imageSets.put(key(ct,who),imgSetA);
                ImageSet imgSetB = new ImageSet(-width/2,-height/2,16,ImageProcessing.shrimpify(img,100));
                imageSets.put(key(ct,who)+"x",imgSetB);
            }
        }
        return width;
    }

    /**
     * Generate the dictionary key for rolls of the given number, and the given color player
     */
    public static String key(int ct, int who)
    {
        // For example, who 1 and a roll of 3 gives "DSixSkin#1@3".
        return DSixSkin.class.getSimpleName()+"#"+who+"@"+ct;
    }
}
