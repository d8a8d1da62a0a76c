/*
 * Prepares white text images of the numbers 0 to 40. Each is keyed in imageSets by its own decimal
 * string and anchored at minus half its size.
 */
package game.CantStop;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class NumberSkin extends BasePieceSkin {
	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
		// 41 images in all. The keys have no prefix, so count 12 is stored under "12".
		for (int count = 0; count <= 40; count++) {
			final String text = Integer.toString(count);
			BufferedImage img = FontUtilities.createTextImage(text, 0.9, Color.WHITE, width, height);
			ImageSet man = new ImageSet(-width / 2, -height / 2, 16, img);
			imageSets.put(text, man);
		}
		return width;
	}
}
