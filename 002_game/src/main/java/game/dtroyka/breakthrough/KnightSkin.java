package game.dtroyka.breakthrough;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

/**
 * Skin using white and black knight images for each of two players
 */
public class KnightSkin extends BasePieceSkin {

	static final String[] IMAGES = new String[]{null, "knight_white200.png", "knight_black200.png"};

	@Override
	public int createGraphics(
			final Topology t, final int width, final int height,
			final Map<String, ImageSet> imageSets,
			final int numPlayers,
			final EnumSet<DisplayFlag> flags) {
		// The smaller side is used so the image fits within the cell in both directions.
		final int spacing = Math.min(width, height);
		
		for (int idx = 1; idx < IMAGES.length; ++idx)
			renderForHex(imageSets, spacing, idx);

		return spacing;
	}

	/**
	 * Load, scale and store the normal and shrunken images for one player.
	 */
	private void renderForHex(final Map<String, ImageSet> imageSets, final int spacing,
			final int idx) {
		final double cX = spacing/2;
		// The image height is spacing/sqrt(3)*3/2, which suits hex cells; for spacing 60 that
		// gives about 34*3/2 = 51.
		final double cY = spacing/Math.sqrt(3.0);
		try {
			final URL url = ResourceUtilities.locateResource(getClass(), IMAGES[idx]);
			final BufferedImage imgBitmap = ImageIO.read(url);
			final BufferedImage img = ImageProcessing.scaledImage(imgBitmap,
					(int)cX*2, (int)cY*3/2, ImageProcessing.Fit.TRANSPARENT_PAD);
			imageSets.put(key(idx),
					new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2,
							16, img));
			// The "x" key holds a shrunken variant stored alongside the normal image.
			imageSets.put(key(idx) + "x", 
					new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2,
							16, ImageProcessing.shrimpify(img, 100)));
		} catch (final IOException e) {
			// A missing image is only logged, so that player's key is left absent from imageSets.
			e.printStackTrace();
		}
	}


	/**
	 * get key to find graphic stored by this Skin.
	 * Currently suffixes game class with player.
	 * 
	 * @param who player nominal
	 * @return resource key
	 */
	public static String key(final int who) { 
		return KnightSkin.class.getSimpleName() + "#" + who;
	}

}
