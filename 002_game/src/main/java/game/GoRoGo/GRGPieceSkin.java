package game.GoRoGo;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.Colours;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Skin manages how a game's pieces will be drawn. 
 * Pieces are drawn as coloured discs: silver for Henge pieces, white and black for the players.
 */
public class GRGPieceSkin extends BasePieceSkin {

	/**
	 * Image key for disc index who: index 0 is the Henge disc, 1 and 2 are the players' discs.
	 */
	public static String key (int who) { return GRGPieceSkin.class.getSimpleName()+"#"+who; }

	@Override
	public int createGraphics
	    (final Topology t, int width, int height, final Map<String, ImageSet> imageSets,
	    		int numPlayers, final EnumSet<DisplayFlag> flags)
		{
		// Indexed by who: 0 silver for Henge pieces, 1 white for player 1, 2 black for player 2.
		final Colours[] colours = { Colours.SILVER, Colours.WHITE,
		Colours.BLACK };

		// Surfaces of one pixel or less get no images, and a size of 1 is reported.
		if (width<=1 || height<=1) return 1;
		final AgentColour[] agents = AgentColour.values();
		final int maxAgents = ((numPlayers>0) ? numPlayers : agents.length - 1);

		// The bound is inclusive so that index 0, the Henge disc, is made along with the player
		// discs.
		for (int who = 0; who<=maxAgents; who++)
			{
				// THESE FIRST LINES CREATE FULLY COLOURED DISCS
				final BufferedImage imgDisc = new DiscImage(width, colours[who].getColour());
				final ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, imgDisc);
				imageSets.put(key(who), imgSetA);

				// THESE LINES ADD A PROCESSED VARIANT OF EACH DISC UNDER THE "x" KEY
				final ImageSet imgSetB = new ImageSet(-width / 2, -height / 2, 16, 
						ImageProcessing.shrimpify(imgDisc, 50));
				imageSets.put(key(who) + "x", imgSetB);
			}
		return width;
		}
	}
