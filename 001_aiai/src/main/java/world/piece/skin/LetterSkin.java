/*
 * Builds a square tile for each player colour and each letter given to the constructor, with the
 * letter drawn centred in the colour's foreground colour. Each tile is stored under
 * key(who,letter), with a shrimpify copy under that key plus "x". The method returns the width.
 */
package world.piece.skin;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class LetterSkin extends BasePieceSkin
{
    /**
     * Each letter gets its own image per colour; with no letters, nothing is stored.
     */
    private final char[] letters;

    public LetterSkin(char... letters)
    {
        // The array is kept as passed, so later changes the caller makes to it show up on the next
        // createGraphics call.
        this.letters = letters;
    }

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets,
                                int numPlayers, EnumSet<DisplayFlag> flags)
    {
    	AgentColour[] agents = AgentColour.values();
        int maxAgents = numPlayers > 0 ? numPlayers : agents.length-1;
        for (int who=0; who<=maxAgents; who++)
        {
        	for (char letter : this.letters)
            {
				// The tile is square and sized from the width alone; the height argument is not
				// used for the tile.
				BufferedImage tile = squareImage(width,agents[who].pieceColour);
	            Graphics2D g2d = tile.createGraphics();
	            
	            // The background is transparent so that only the letter strokes cover the tile
	            // colour.
	            BufferedImage decoration = FontUtilities.createPieceImage(letter, letter, 0.7
	            		,new Color(0,0,0,0/*transparent*/)
	            		,agents[who].fgColour()
	            		, tile.getWidth(), tile.getHeight());
	            // The letter is centred by half the size difference; a decoration the same size as
	            // the tile lands at 0,0.
	            g2d.drawImage(decoration, (tile.getWidth() -decoration.getWidth())/2, (tile.getHeight()-decoration.getHeight())/2, null);
	            // The graphics context is released once drawing is done, before the tile is
	            // stored.
	            g2d.dispose();
	            
	            imageSets.put(key(who,letter),new ImageSet(-tile.getWidth()/2, -tile.getHeight()/2, 16, tile));
				imageSets.put(key(who,letter)+"x",new ImageSet(-tile.getWidth()/2,-tile.getHeight()/2,
										16,ImageProcessing.shrimpify(tile, 100)));
            }
		}
        return width;
    }
    
    /**
     * Fills all but a one-pixel border, which stays transparent. For example, width 40 gives a
     * filled 38×38 square starting at 1,1.
     */
    private static BufferedImage squareImage(int width,Color baseColour)
    {
        int sz_master = width;
        BufferedImage img_master = new BufferedImage(sz_master,sz_master,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d_master = img_master.createGraphics();
        
        g2d_master.setPaint(baseColour);
        g2d_master.fillRect(1, 1, width-2, width-2);
        return img_master;
    }

    /**
     * Generate the dictionary key for the given letter, and the given color player
     */
    public static String key(int who, char letter)
    {
        // For example, who 0 and 'Q' give "LetterSkin#0/Q".
        return LetterSkin.class.getSimpleName()+"#"+who + "/" + Character.toString(letter);
    }
}
