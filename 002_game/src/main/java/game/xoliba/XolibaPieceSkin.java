/*
 * Builds one stone image per player index, and a variant of each under a key ending in "x", keying
 * each by class name and index; neutral stones use index 0.
 */
package game.xoliba;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.StoneImage;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class XolibaPieceSkin extends BasePieceSkin {

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
			EnumSet<DisplayFlag> flags) {
		// Returns 1 without building anything when the requested size is degenerate.
		if (width <= 1 || height <= 1)
			return 1;
				
		Color[] colours = { Colours.WHITE.getColour(), Colours.RED.getColour(), Colours.BLUE.getColour(), Colours.GREEN.getColour() };
		// When numPlayers is 0, images are built for all four colours, indices 0 to 3.
		int maxAgents = numPlayers > 0 ? numPlayers : colours.length-1;
        for (int who=0; who <= maxAgents; who++) {
        	String key = key(who);
            if(!imageSets.containsKey(key)) {
                BufferedImage imgBall = new StoneImage(width/2, colours[who]);
                // The stone is half the cell width, so an offset of a quarter width centres it.
                imageSets.put(key, new ImageSet(-width/4, -height/4, 16, imgBall));
                
                BufferedImage newImg = ImageProcessing.shrimpify(imgBall, 50);
                imageSets.put(key+"x", new ImageSet(-width/4, -height/4, 16, newImg));
            }
        }
        
        return width;
	}
	
	public static String key(int who) {
		return XolibaPieceSkin.class.getSimpleName()+"#"+who;
	}

}
