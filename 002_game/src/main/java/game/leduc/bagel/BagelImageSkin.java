/*
 * Loads the eight images the bagel board uses, scales each to the cell width and registers it in
 * the image map under key(index). These are the same keys BagelGame's drawables refer to.
 */
package game.leduc.bagel;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

public class BagelImageSkin extends BasePieceSkin
{

	private static final String[] NAMES =
			// @formatter:off
	{
			"Blue Croissant.png",
			"Green Coffee Cup.png",
			"Orange Baguette.png",
			"Red Bagel.png",
			"White Disc.png",
			"Black Disc.png",
			"White Disc.png",
			"Black Disc.png",
	};
	// @formatter:on

	@Override
	public int createGraphics(final Topology t, final int width, final int height, final Map<String,
			ImageSet> imageSets, final int numPlayers, final EnumSet<DisplayFlag> flags)
	{
		// Too small to draw, so it returns 1 without loading anything.
		if (width <= 1 || height <= 1)
			return 1;
		for (int i = 0; i < NAMES.length; ++i)
			try
			{
				URL url = ResourceUtilities.locateResource(BagelImageSkin.class, NAMES[i]);
				BufferedImage img = ImageIO.read(url);
				ImageProcessing.awaitLoad(img);
				// Indices 4 and 5, the piece discs, are drawn at 70% of the width, for example 60
				// pixels for a width of 86 (602 / 10, truncated). The score markers 6 and 7 reuse
				// the same images at full width.
				int size = i != 4 && i != 5 ? width : (width * 7) / 10;
				BufferedImage sub = ImageProcessing.scaledImage(img, size, size, ImageProcessing.Fit.TRANSPARENT_PAD);
				imageSets.put(key(i), new ImageSet(-sub.getWidth() / 2, -sub.getHeight() / 2, 16, sub));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		return width;
	}

	/**
	 * Get the hash string for this skin type and index
	 *
	 * @param index
	 *            the index within the skin
	 * @return hash string for the given index
	 */
	public static String key(final int index)
	{
		// For example, key(4) gives "BagelImageSkin#4".
		return BagelImageSkin.class.getSimpleName() + "#" + index;
	}
}
