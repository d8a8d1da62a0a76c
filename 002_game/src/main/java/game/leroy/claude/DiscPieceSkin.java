/*
 * Builds tower images for two kinds of man, light and dark, each drawn as a stack of discs.
 * createGraphics calls makePiece for heights 1 to 3 of both men, and makePiece stores each image
 * in the map under the key from key, which is the key callers use to look a tower up.
 */
package game.leroy.claude;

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

public class DiscPieceSkin extends BasePieceSkin {



	@Override
	public int createGraphics(final Topology t, final int width, final int height, final Map<String, ImageSet> imageSets, final int numPlayers, final EnumSet<DisplayFlag> options) 
	{
		final int spacing = Math.min(width, height);
		// Pieces are 80% of the spacing, so spacing 50 gives towers 40 pixels square.
		for (int man = 0; man <= 1; man++) {
			makePiece(imageSets, spacing * 8 / 10, 1, man);
			makePiece(imageSets, spacing * 8 / 10, 2, man);
			makePiece(imageSets, spacing * 8 / 10, 3, man);
		}
		return spacing;
	}
	
	private static void makePiece(final Map<String, ImageSet> imageSets, final int size, final int towerHeight, final int man) 
	{
		// palettes for light and dark man
	    final Color[] TOWER_FILL = {Colours.SILVER.getColour(), Colours.GOLD.getColour()};
	    final Color[] TOWER_SHADE = {Colours.GRAPHITE.getColour(), Colours.GOLD.getColour().darker()};
	    final Color[] TOWER_BORDER = {Colours.BLACK.getColour(), Colours.BLACK.getColour()};

		final BufferedImage  masterImg = new BufferedImage (size, size, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D masterG2d = (Graphics2D) masterImg.getGraphics();
		masterG2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);        
		masterG2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		
		// stack of discs, one per tower level, with a shaded top
	    final int dh = size >> 2;
        if (towerHeight > 0) {
    	    for (int i = 0; i < towerHeight; i++) {
    	    	masterG2d.setColor(TOWER_FILL[man]);
    	    	// Level i sits higher as i grows: for size 40, level 0's ellipse starts at y 28
    	    	// and level 1's at y 18.
    	    	masterG2d.fillOval(0, size - i * dh - dh - 2, size, dh);
    	    	masterG2d.setColor(TOWER_BORDER[man]);
    	    	masterG2d.drawOval(0, size - i * dh - dh - 2, size, dh);
    	    	masterG2d.setColor(TOWER_FILL[man]);
    	    	// The fill rectangle, drawn after the border, hides the upper arc of this level's
    	    	// outline and bridges the gap to the level above, so only the lower rims stay
    	    	// visible as stack edges.
    	    	masterG2d.fillRect(0, size - i * dh - dh - dh /2 - 2, size, dh);
    	    }
    	    masterG2d.setColor(TOWER_SHADE[man]);
	    	// The top cap sits one level above the highest disc and gets the darker shade and a
	    	// full outline.
	    	masterG2d.fillOval(0, size - towerHeight * dh - dh - 2, size, dh);
	       	masterG2d.setColor(TOWER_BORDER[man]);
	        masterG2d.drawOval(0, size - towerHeight * dh - dh - 2, size, dh);
	       	masterG2d.setColor(Colours.BLACK.getColour());
	        // A black oval inset 10% at each side and 70% of a level tall marks the top face.
	        masterG2d.fillOval(size / 10, size - towerHeight * dh - dh - 2 + dh * 3 / 20, size * 8 / 10, dh * 7 / 10);
        }
		
        // The anchor is minus half the size, which centres the image on its cell.
        final ImageSet imageSet = new ImageSet(-size / 2, -size / 2, 16, masterImg);
		imageSets.put(key(towerHeight, man), imageSet);
	}
	
    
    public static String key(final int towerHeight, final int man) {
    	// The man index picks the label, so a key looks like DiscPieceSkin#w/2; an index outside 0
    	// or 1 throws an ArrayIndexOutOfBoundsException.
    	String labels[] = new String[]{"n","w"};
        return DiscPieceSkin.class.getSimpleName() + "#" + labels[man] + "/" + towerHeight;
    }
}
