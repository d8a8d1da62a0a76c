/*
 * Loads one image file per player colour, using a path that the subclass supplies through
 * filename(who). Each image is scaled to the requested size and stored under the runtime class's
 * simple name plus "#who", with a shrimpify copy under that key plus "x". Sizes of 1 or less build
 * nothing and return 1.
 */
package world.piece.skin;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.FileImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

/**
 * Render a file as a piece skin.
 */
public abstract class FilePieceSkin extends BasePieceSkin
{
    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets,
                                 int numPlayers, EnumSet<DisplayFlag> flags)
    {
    	if (width<=1 || height<=1)
    		return 1;
    	
        AgentColour[] agents = AgentColour.values();
        int maxAgents = numPlayers > 0 ? numPlayers : agents.length-1;
        // Counting starts at 1, so colour index 0 never gets an image here.
        for (int who=1; who<=maxAgents; who++)
        {
        	String key = this.getClass().getSimpleName()+"#"+who;
        	
        	// A key that is already present is not reloaded, so a later call with a different size
        	// keeps the old image.
        	if (!imageSets.containsKey(key))
        	{
	            String filename = filename(who); /* filename for that color */
	            // This message is printed even when filename returns null.
	            System.out.println(this.getClass() + " loading "+filename);
	            // A null filename leaves that colour without an entry.
	            if (filename != null)
	            {
	            	BufferedImage img = FileImage.loadScaledImage(width,height,filename);
	            	imageSets.put(key,new ImageSet(-width/2,-height/2,16,img));
	            	imageSets.put(key+"x",new ImageSet(-width/2,-height/2,16,
	            			ImageProcessing.shrimpify(img,50)));
	            }
        	}
        }
        return width;
    }

    
    /**
     * @param who - player index
     * @return Relative path designator
     */
    protected abstract String filename(int who);
}
