/*
 * Loads and caches the Web of Flies piece images under string keys: one fly image, one rock image,
 * and a spider image for each of four colours at powers 1 to 8. WebOfFlies.drawables looks images
 * up through key, so stored and drawn pieces match only via that method.
 */
package game.st.wof;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.FileImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class WOFDrawables extends BasePieceSkin
{
	@Override
	public int createGraphics(	Topology t, int width, int height, Map<String,ImageSet> imageSets, 
								int numPlayers, EnumSet<DisplayFlag> flags)
	{		
		// Fly and rock are owner 0 with powers 1 and 2, which key maps to their own names; only
		// these two are loaded with transparency.
		addScaledImage(width, height, imageSets, 0, 1, "Fly.png", true);
		addScaledImage(width, height, imageSets, 0, 2, "Rock.png", true);
				
		// add the piece images for the spiders
		for(int power=1; power<=8; power++)
			for(int who=1; who<=4; who++)
			{
				AgentColour ac = AgentColour.forIndex(who);
				addScaledImage(width, height, imageSets, who, power, ac.displayName+""+power+".png", false);			
			}				
		
		return width;
	}
	
	
	private static void addScaledImage(	int width, int height, Map<String,ImageSet> imageSets, 
										int who, int power, String filename, boolean makeTransparent)
	{
		String key = key(who, power);
		// A key already in the map keeps its image, so repeated calls reload nothing; each new set
		// is offset by half its size so the image is centred on its position.
		if(imageSets.containsKey(key)) return;
		
		URL url = ResourceUtilities.locateResource(WOFDrawables.class, "images/"+filename);
		BufferedImage img = FileImage.loadLocalImage(width, height, url, makeTransparent);
		ImageSet imgSetA = new ImageSet(-width/2, -height/2, 16, img);
		imageSets.put(key, imgSetA);
	}	
	
	public static String key(int who, int power)
	{
		if(who == 0 && power == 1) return "Fly";
		if(who == 0 && power == 2) return "Rock";
		return "Spider#"+who+"/"+power;
	}
	
}
