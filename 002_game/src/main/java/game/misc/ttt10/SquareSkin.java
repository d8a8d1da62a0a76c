/*
 * Generates one opaque filled square image per agent colour and stores it under a per-player key,
 * creating only those that are not already present in the map. key and extkey build the same
 * "SquareSkin#" lookup string from an int or a string.
 */
package game.misc.ttt10;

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

//-----------------------------------------------------------------------------

public class SquareSkin extends BasePieceSkin
{
	//-------------------------------------------------------------------------

	@Override
	public int createGraphics
	(
		final Topology t, final int width, final int height, final Map<String, ImageSet> imageSets, 
		final int numPlayers, final EnumSet <DisplayFlag> flags
	)
	{
		if (width <= 1 || height <= 1)
			return 1;
	
		final AgentColour[] agents = AgentColour.values();
		// With no players given, every colour except the last one is covered, and the loop bound
		// is inclusive, so index 0 through maxAgents each get an image.
		final int maxAgents = (numPlayers > 0) ? numPlayers : agents.length - 1;

		for (int who = 0; who <= maxAgents; ++who)
		{
			final String key = key(who);
			// Existing entries are kept, so calling again with the same map adds only the missing
			// players.
			if (imageSets.containsKey(key))
				continue;	

			// Each square is four pixels narrower than the cell width and uses width for both
			// sides.
			final BufferedImage img = new BufferedImage(width-4, width-4, BufferedImage.TYPE_INT_ARGB);
			final Graphics2D g2d = img.createGraphics();
			final Color col = agents[who].pieceColour;
			
			// Alpha is forced to 255, so the fill is fully opaque whatever the agent colour's
			// alpha is.
			g2d.setColor(new  Color(col.getRed(),col.getGreen(),col.getBlue(),255));
			g2d.fillRect(0, 0, img.getWidth(),img.getHeight());

			imageSets.put(key, new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, img));
		}

		return width;
	}
	
	public static String key(final int who)
	{
		return SquareSkin.class.getSimpleName() + "#" + who;		
	}

	public static String extkey(final String who)
	{
		return SquareSkin.class.getSimpleName() + "#" + who;		
	}
}

//-----------------------------------------------------------------------------
