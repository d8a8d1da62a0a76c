/*
 * Builds two barrier images for each player index from 0 to numPlayers inclusive, in that player's
 * piece colour. Each image is stored under a key from key(), so drawing code can look it up by
 * player and direction.
 */
package game.Entrapment;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class EntrapmentBarrierSkin extends BasePieceSkin
{
	@Override
	public int createGraphics(Topology t,int width,int height,Map<String,ImageSet> imageSets,int numPlayers,EnumSet<DisplayFlag> flags)
	{
		final AgentColour[] agents = AgentColour.values();
		for (int who=0;who<=numPlayers;who++)
		{
			{
				// Direction 1 ("E") is a tall strip one sixth of the cell width, for a wall
				// between side-by-side cells; the negative offsets centre it on its position.
				BufferedImage imgE = rectangle(width/6,height,agents[who].pieceColour);
				imageSets.put(key(who,1), new ImageSet(-imgE.getWidth()/2,-imgE.getHeight()/2,16,imgE));	
			}		
			{
				BufferedImage imgN = rectangle(width,height/6,agents[who].pieceColour);
				imageSets.put(key(who,0), new ImageSet(-imgN.getWidth()/2,-imgN.getHeight()/2,16,imgN));	
			}			
		}
		return -1;
	}
	
	/**
	 * Player indices above 2 map to the same key as player 0, and any direction other than 0 maps
	 * to "E".
	 */
	public static String key(int who,int dirn)				{ return EntrapmentBarrierSkin.class.getSimpleName() + "#" + (who<=2 ? who : 0) + "/" + (dirn == 0 ? "N" : "E"); }
	
	// ----------------------------------------------------------------------------------------------------------------------------------

	private static BufferedImage rectangle(int width,int height,Color baseColour)
	{
		// Construct our base image
		BufferedImage img_master = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d_master = img_master.createGraphics();
		g2d_master.setPaint(baseColour);
		// Filling from 1 to size-2 leaves a one-pixel transparent border, since a new ARGB image
		// starts fully transparent.
		g2d_master.fillRect(1,1,width-2,height-2);
		// Return the result
		return img_master;
	}
}
