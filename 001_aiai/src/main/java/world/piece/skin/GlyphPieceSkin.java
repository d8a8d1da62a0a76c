package world.piece.skin;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

/**
 * Character-based piece skin. Needs a coordination with piece set for this to work well.
 */
public abstract class GlyphPieceSkin extends BasePieceSkin
{
    /**
     * Renders one glyph per colour, keyed by the runtime subclass name, skipping keys already in
     * the map.
     */
    @Override
    public int createGraphics(Topology t, int width, int height,
                                Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
    	AgentColour[] agents = AgentColour.values();
        int maxAgents = numPlayers > 0 ? numPlayers : agents.length-1;
        
    	for (int who=0; who<=maxAgents; who++)
        {
        	 	String key = this.getClass().getSimpleName()+"#"+who;

        	 	if (!imageSets.containsKey(key))
        	 	{
		           // Text glyph with a fallback character; uses the lowlight colour for one colour
		           // argument and the piece colour for the other.
		           BufferedImage img = FontUtilities.createPieceImage(this.glyph(who), this.glyphFallback(who)
		                    , 0.9
		                    , agents[who].lowlightColour
		                    , agents[who].pieceColour
		                    , width, height);
		           imageSets.put(key,new ImageSet(-width/2,-height/2,16,img));
        	 	}
        }
        return width;
    }

    /**
     * Implement to set which glyphic character to display for a given player ({@code who}) 
     * @return the character to display
     */
    protected abstract int glyph(int who);

    /**
     * Implement to set which fallback to display if {@code glyph(who)} doesn't work.
     */
    protected abstract char glyphFallback(int who);
}
