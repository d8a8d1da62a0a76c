/*
 * Draws one piece image for each player and facing and registers each image under key(who, dirn),
 * the key the game's drawables and actions use to find it. For each player it fills and outlines a
 * hexagon with vertices at top and bottom. Then, for each of the six facings, it overlays a
 * rotated arrow image and a glowing line along one edge of an inner hexagon.
 */
package game.st.secutarii;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.piece.PieceSkin;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class WarriorSkin implements PieceSkin 
{
	// pal 0,1,2  making the assumption that neutral player is 0.
    private static final Colours[] FILLS = new Colours[]{Colours.SILVER,Colours.WHITE,Colours.BLACK};
    /**
     * Outline colours and arrow/line colours, indexed by player number in the same way as FILLS.
     */
    private static final Colours[] EDGES = new Colours[]{Colours.SILVER,Colours.ALICE_BLUE,Colours.GRAPHITE};
    private static final Colours[] LINE = new Colours[]{Colours.GREEN,Colours.BLUE,Colours.RED};

    @Override
    public int createGraphics(final Topology t, final int width, final int height, final Map<String, ImageSet> renderings,
        final int numPlayers, final EnumSet<DisplayFlag> flags) {
        // Each rotation turns about the centre of a spacing-sized square by -120° + 60°·i, so i=0
        // gives -120°, i=2 gives 0° and i=5 gives 180°.
        final int spacing = Math.min(width, height);
        final AffineTransform[] ats = new AffineTransform[6];
        for (int i = 0; i < ats.length; i++) 
        {
            final double radians = -2*Math.PI/3 + i * Math.PI / 3;
            ats[i] = new AffineTransform();
            ats[i].translate(spacing / 2, spacing / 2);
            ats[i].rotate(radians);
            ats[i].translate(-spacing / 2, -spacing / 2);
        }

        for (int who = 1; who <= numPlayers; who++) 
        {
            final int cw = width/2;
            final int ch = height/2;
            // A regular hexagon of height h with vertices at top and bottom has side h/2 and
            // half-width h·√3/4, e.g. a height of 80 gives 34 after truncation.
            final int dw = (int) (height * Math.sqrt(3) / 4); // half-width of the hexagon
        	
            final int[][] points = new int[][] {
            	{ cw-dw, height/4 },	// upper left
            	{ cw, 0 },				// top
            	{ cw+dw, height/4 },
            	{ cw+dw, 3*height/4 },
            	{ cw, height },			// bottom
            	{ cw-dw, 3*height/4 }
            };
            
            // The inner hexagon is inset by ih vertically and iw horizontally; its vertices are
            // the endpoints of the facing line.
            final int ih = height/10;	final int iw = (dw/5)*3/2;
            final int[][] inner = new int[][] {
            	{ cw-dw+iw, height/4 + ih },	// upper left
            	{ cw, 3*ih/2 },				// top
            	{ cw+dw-iw, height/4 + ih },
            	{ cw+dw-iw, 3*height/4 - ih },
            	{ cw, height - 3*ih/2 },			// bottom
            	{ cw-dw+iw, 3*height/4  - ih}
            };
            
            final BufferedImage imgMaster = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g2d = imgMaster.createGraphics();
            final GeneralPath path = new GeneralPath();
            path.moveTo(points[0][0], points[0][1]);
            for (int i = 1; i < points.length; i++) 
            {
                path.lineTo(points[i][0], points[i][1]);
            }
            path.closePath();
            g2d.setColor(FILLS[who].getColour());
            g2d.fill(path);
            g2d.setColor(EDGES[who].getColour());
            g2d.draw(path);
            
            final BufferedImage arrow = FontUtilities.createTextImage(Character.toString((char) 0x2192), 0.7, LINE[who].getColour(), spacing, spacing);
            
            for (int d = 0; d < 6; d++) 
            {
                // Each facing draws on its own copy, so the master hexagon stays free of arrows
                // and lines.
                final BufferedImage img = ImageProcessing.deepCopy(imgMaster);
                final Graphics2D g2d2 = img.createGraphics();
                g2d2.drawImage(arrow, ats[d], null);
                // The line joins inner vertex (d+5)%6 to inner vertex d, e.g. d=0 joins the
                // lower-left vertex to the upper-left one, the left edge; (d+5)%6 is the same
                // mapping as SHIELD_DIRN.
                final Line2D line = new Line2D.Float(inner[(d+5)%6][0], inner[(d+5)%6][1], inner[(d)%6][0], inner[(d)%6][1]);
            	ImageProcessing.drawWithGlowingOutline(g2d2, LINE[who].getColour(), line, 1, dw/4, 2);
                
                final ImageSet imgSet = new ImageSet(-cw, -ch, 16, img);
                renderings.put(key(who, d), imgSet);
                
            }
        }// for who
        // Returns the square size used for the arrow image and its rotations.
        return spacing;
    }

    /**
     * Keys are "className#owner/dirn".
     *
     * @param who
     * @param dirn
     * @return key
     */
    public static final String key(final int who, final int dirn) {
        // E.g. player 2 facing 4 gives the canonical class name followed by "#2/4".
        return WarriorSkin.class.getCanonicalName()+"#"+who+"/"+dirn; 
    }

    @Override
    public String[] displayKeys(final Object state) 
    {
    	return null;
    }
}
