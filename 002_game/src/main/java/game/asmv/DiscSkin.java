/*
 * Builds one full-size and one shrimpified disc image per colour code and stores both in the
 * shared image map under keys from key().
 */
package game.asmv;

import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/** Chip skin */
@SuppressWarnings("boxing")
public class DiscSkin extends BasePieceSkin
{
    /** {@inheritDoc} */
	@Override
    public int createGraphics(final Topology t,
			                  final int width,
			                  final int height,
			                  final Map<String,ImageSet> imageSets,
			                  final int numPlayers,
			                  final EnumSet<DisplayFlag> flags)
	{
		// Sizes of 1 or below yield no images and a result of 1.
		if ((width <= 1) || (height <= 1)) return 1;

		// Codes -2 and 0 both look up NULL, so they share one key and the later put replaces the
		// earlier.
		for (int who = -2; who <= 3; who++)
		{
			final BufferedImage imgDisc = new DiscImage(width,Colours.lookup(who).rgb);
			final ImageSet imgSetA = new ImageSet(-(width/2),-(height/2),16, imgDisc);
			imageSets.put(key(who),imgSetA);
			final ImageSet imgSetB = new ImageSet(-(width/2),-(height/2),16, ImageProcessing.shrimpify(imgDisc,50));
			imageSets.put(key(who) + "x",imgSetB);
		}
		return width;
	}

 	/**
 	 * @param who
 	 * @return key
 	 */
 	public static String key(final int who)
 	{
 		// Uses the enum constant's name, e.g. "DiscSkin#RED" for 1; appending "x" selects the
 		// small variant.
 		return DiscSkin.class.getSimpleName() + "#" + Colours.lookup(who);
 	}
}
