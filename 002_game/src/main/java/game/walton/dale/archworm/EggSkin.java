/*
 * Builds egg images for players 1 and 2, dark grey and white. Each gets a full-size disc and a
 * shrunken copy, stored under key(who) and key(who)+"x".
 */
package game.walton.dale.archworm;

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

public class EggSkin extends BasePieceSkin
{
	public EggSkin()
	{
		super();
	}

	@Override
	public int createGraphics(final Topology t, final int width, final int height, final Map<String, ImageSet> imageSets, final int numPlayers, final EnumSet<DisplayFlag> flags)
	{
		// A size below 1 skips image building and reports 1. A cell of 1 is drawn: an egg spans
		// SIZE_SCALE_FACTOR cells.
		if (width < 1 || height < 1)
			return 1;
		// Index 0 is a placeholder so the array index equals the player number; the loop starts at
		// 1.
		final Color[] agents = { null, Color.DARK_GRAY, Color.WHITE };
		for (int who=1; who < agents.length; ++who)
		{
			final BufferedImage imgDisc = new DiscImage(width * ArchwormBoard.SIZE_SCALE_FACTOR, agents[who]);
			// Negative half-size offsets centre the disc on a cell's position.
			final ImageSet imgSetA = new ImageSet(-imgDisc.getWidth()/2, -imgDisc.getHeight()/2, 16, imgDisc);
			imageSets.put(key(who), imgSetA);
			final ImageSet imgSetB = new ImageSet(-imgDisc.getWidth()/2, -imgDisc.getHeight()/2, 16, ImageProcessing.shrimpify(imgDisc, 50));
	        imageSets.put(key(who)+"x", imgSetB);
		}
		return width;
	}


    /**
     * Player 2 gives "EggSkin#2", and its shrunken set is "EggSkin#2x".
     */
    public static String key(final int who)
    { return EggSkin.class.getSimpleName() + "#" + who; }
}
