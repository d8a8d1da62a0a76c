package world.piece.skin;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.StoneImage;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

/**
 * Typical round-disc piece skin.
 */
public class GoStoneSkin extends BasePieceSkin
{
    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets,
                              int numPlayers, EnumSet<DisplayFlag> flags)
    {
    	if (width<=1 || height<=1)
    		return 1;
    	
    	AgentColour[] agents = AgentColour.values();
        int maxAgents = numPlayers > 0 ? numPlayers : agents.length - 1;
        for (int who=0; who<=maxAgents; who++)
        {
        	String key = key(who);
        	// Colours already in the map are skipped, including on later calls at another size, so
        	// the first images built are kept.
        	if (imageSets.containsKey(key))
        		continue;
        	
            // The stone is sized from the width and coloured by the colour's piece colour.
            BufferedImage imgBall = new StoneImage(width,AgentColour.forIndex(who).pieceColour);
            imageSets.put(key,new ImageSet(-width/2,-height/2,16,imgBall));
            // Unlike the numeric key, this entry gets its own ImageSet, though it wraps the same
            // image.
            imageSets.put(extkey(AgentColour.forIndex(who).displayName),new ImageSet(-width/2,-height/2,16,imgBall));

            // The reduced image is made once and shared by both "x" entries.
            BufferedImage newImg = ImageProcessing.shrimpify(imgBall,50);

            imageSets.put(key+"x",new ImageSet(-width/2,-height/2,16,newImg));
            imageSets.put(extkey(AgentColour.forIndex(who).displayName)+"x",new ImageSet(-width/2,-height/2,16,newImg));
        }
        return width;
        }

    /**
     * Generate the dictionary key for the given color.
     */
    public static String key(int who)
    {
        // For example, key(1) gives "GoStoneSkin#1".
        return GoStoneSkin.class.getSimpleName()+"#"+who;
    }

    public static String extkey(String who)
    {
        return GoStoneSkin.class.getSimpleName()+"#"+who;
    }

}
