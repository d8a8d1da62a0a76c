/*
 * Draws a DiscImage for each player colour. Each disc is stored under both the numeric key and the
 * extkey of the colour's display name, and a shrimpify copy goes under each of those keys plus
 * "x". A width or height of 1 or less builds nothing and returns 1; otherwise the method returns
 * the width.
 */
package world.piece.skin;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

/**
 * Typical round-token piece skin.
 */
public class DiscSkin extends BasePieceSkin
{
    @Override
    public int createGraphics(Topology t, int width, int height,
                                Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
    	// The early return leaves the map untouched.
    	if (width<=1 || height<=1)
    		return 1;
    	
        AgentColour[] agents = AgentColour.values();
        int maxAgents = numPlayers > 0 ? numPlayers : agents.length-1;
        // The loop is inclusive: a positive numPlayers yields numPlayers+1 colours, starting from
        // index 0.
        for (int who=0; who<=maxAgents; who++)
        {
        	
            // The disc is sized from the width alone; the height only affects the offsets.
            BufferedImage imgDisc = new DiscImage(width,who);
            ImageSet imgSetA = new ImageSet(-width/2,-height/2,16,imgDisc);
            imageSets.put(key(who),imgSetA);
            // The same ImageSet object is registered under both keys. For example, key(2) gives
            // "DiscSkin#2".
            imageSets.put(extkey(AgentColour.forIndex(who).displayName),imgSetA);
            
            ImageSet imgSetB = new ImageSet(-width/2,-height/2,16,ImageProcessing.shrimpify(imgDisc,50));
            imageSets.put(key(who)+"x",imgSetB);
            imageSets.put(extkey(AgentColour.forIndex(who).displayName)+"x",imgSetB);
        }
        return width;
    }

    /**
     * Generate the dictionary key for items of the given color.
     */
    public static String key(int who)
    {
        return DiscSkin.class.getSimpleName()+"#"+who;
    }
    public static String extkey(String who)
    {
        return DiscSkin.class.getSimpleName()+"#"+who;
    }

}
