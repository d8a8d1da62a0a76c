/*
 * Builds one centred disc image for each entry of a fixed three-colour table and stores it in the
 * shared image map under a "DiscSkin#n" key, which callers rebuild with the static key method.
 */
package game.LBM.emulsion;

import aiai.core.graphics.Colours;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class DiscSkin extends BasePieceSkin
{

//===================
// Constructors
//===================
	public DiscSkin()
	{
	}


//==========================
// Skin abstract overrides
//==========================
	@Override public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,EnumSet<DisplayFlag> flags)
	{
		// Indexes 0 to 2 each get an image, so the keys run from "DiscSkin#0" to "DiscSkin#2".
		for(int who = 0; who < colours.length; ++who)
		{
			// Passes half the cell width as the disc size, e.g. 32 for a width of 64.
			BufferedImage imgDisc = new DiscImage(width / 2, colours[who]);
			// Negative half-width and half-height offsets centre the image on its anchor point.
			ImageSet imgSetA = new ImageSet(-(imgDisc.getWidth() / 2), -(imgDisc.getHeight() / 2), 16, imgDisc);
			imageSets.put(key(who), imgSetA);
		}

		return -1;
	}


//==================
// Static methods
//==================
	public static String key(final int who)
	{
		return new StringBuilder(DiscSkin.class.getSimpleName()).append("#").append(who).toString();
	}


//=============
// Attributes
//=============
	private static final Color[] colours = new Color[] { Colours.SILVER.getColour(), Colours.IVORY.getColour(), Colours.OUTER_SPACE.getColour() };
}
