package game.Shibumi;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.BallImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Display pieces as plain coloured balls
 */
public class ShibumiBallSkin extends BasePieceSkin
{
	@Override
	public int createGraphics
	(
		final Topology topology, 
		final int width, 
		final int height, 
		final Map<String, ImageSet> imageSets,
		final int numPlayers,
		final EnumSet<DisplayFlag> flags
	)
	{
		// Ordered to match the colour constants WHITE = 1, BLACK = 2 and RED = 3. NEUTRAL at index
		// 0 is never drawn, because the loop starts at 1.
		final AgentColour[] agents = new AgentColour[]{ AgentColour.NEUTRAL, AgentColour.WHITE, AgentColour.BLACK, AgentColour.RED };
		final int maxAgents = agents.length;
		
		for(int who = 1; who < maxAgents; who++)
		{
			// One ball image for each agent colour
			final BufferedImage imgBall = new BallImage(width, agents[who].pieceColour);
			final ImageSet imageSet = new ImageSet(-width / 2, -height / 2, 16, imgBall);
			imageSets.put(key(who), imageSet);			
		}
	
		return width;	
	}
	
	/**
	 * Key the images of this skin under its class name.
	 * @param who The id of the agent.
	 * @return The key the agent's image set is stored under.
	 */
	public static String key(int who)
	{
		// For example, black's images are stored under "ShibumiBallSkin#2". Lookups must use this
		// same method to find them.
		return ShibumiBallSkin.class.getSimpleName() + "#" + who;
	}
}
