/*
 * Supplies the single blue stone image that BlueNile draws on every occupied cell, centred on the
 * cell.
 */
package game.dtroyka.bluenile;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.StoneImage;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Skin using single image for Blue stone
 */
public class BlueSkin extends BasePieceSkin {

	
	@Override
	public int createGraphics(
			final Topology t, final int width, final int height,
			final Map<String, ImageSet> imageSets,
			final int numPlayers,
			final EnumSet<DisplayFlag> flags) {
		if (width > 1 && height > 1) {
			final String key = key();
			// The image is made only for sizes above one pixel and only when the key is absent, so
			// later calls reuse it.
			if (!imageSets.containsKey(key)) {
				final BufferedImage imgBall = new StoneImage(width, Colours.BLUE.getColour());
				imageSets.put(key,
						new ImageSet(-width/2, -height/2, 16, imgBall));
			}
			
			// The returned spacing is the width, or 1 for degenerate sizes.
			return width;
		} else
			return 1;
	}
	
	/**
	 * get key to find graphic stored by this Skin
	 * @return resource key
	 */
	public static String key() { 
		// BlueNile.drawables uses the same key, which links each stone to the stored image.
		return BlueSkin.class.getSimpleName();
	}
}
