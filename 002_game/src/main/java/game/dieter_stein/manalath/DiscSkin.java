/*
 * Builds a full-size and a half-size disc image for every player index from 0 to numPlayers, and
 * registers each under two keys in the shared image-set map: one numbered and one by colour
 * display name. The half-size images take an "x" suffix. Manalath's drawables find placed discs
 * and supply indicators through key(colour).
 */
package game.dieter_stein.manalath;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.Colours;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Disc piece skin for Manalath.
 */
public class DiscSkin extends BasePieceSkin
{
	/**
	 * Indexed by player index: 0 silver, 1 purple, 2 orange. Entries 1 and 2 match Manalath's
	 * player names, and createGraphics reads indices 0 to numPlayers.
	 */
	private static final Color[] COLOURS = new Color[]
	{
		Colours.SILVER.getColour(), Colours.PURPLE.getColour(), Colours.ORANGE.getColour()
	};


	@Override
	public int createGraphics(Topology t, int width, int height,
		Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
	{
		if (width > 1 && height > 1)
		{
			for (int who = 0; who <= numPlayers; who++)
			{
				// Discs
				BufferedImage imgDisc = new DiscImage(width, COLOURS[who]);
				ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, imgDisc);
				imageSets.put(key(who), imgSetA);
				imageSets.put(extkey(AgentColour.forIndex(who).displayName), imgSetA);

				// Shrunk discs
				ImageSet imgSetB = new ImageSet(-width / 2, -height / 2, 16, ImageProcessing.shrimpify(imgDisc, 50));
				imageSets.put(key(who) + "x", imgSetB);
				imageSets.put(extkey(AgentColour.forIndex(who).displayName) + "x", imgSetB);
			}

			return width;
		}

		// When either side is 1 or less, no images are made and 1 is returned instead of the
		// width.
		return 1;
	}


	public static String key(int who)
	{
		// Gives e.g. "DiscSkin#1"; extkey builds the same format from a colour name, so both kinds
		// of key share one namespace.
		return DiscSkin.class.getSimpleName() + "#" + who;
	}


	public static String extkey(String who)
	{
		return DiscSkin.class.getSimpleName() + "#" + who;
	}
}
