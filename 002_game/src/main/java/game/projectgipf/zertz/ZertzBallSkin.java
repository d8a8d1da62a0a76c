/*
 * Builds stone images in white, grey and black for who values 1 to 3, plus half-scale shrimpify
 * copies stored under the key with "x" appended. Keys already present in imageSets are left as
 * they are, so calling the method again does not rebuild them.
 */
package game.projectgipf.zertz;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.StoneImage;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class ZertzBallSkin extends BasePieceSkin {

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String,ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
		// Widths or heights of 1 or less return 1 and create no images.
		if (width <= 1 || height <= 1)
			return 1;
		final Color[] colours = new Color[4];
		colours[1] = Colours.WHITE.getColour();
		colours[2] = Colours.GRAY.getColour();
		colours[3] = Colours.BLACK.getColour();
		for (int who=1; who<colours.length; ++who) {
			final String key = key(who);
			if (! imageSets.containsKey(key)) {
				final BufferedImage imgBall = new StoneImage(width, colours[who]);
				imageSets.put(key, new ImageSet(-imgBall.getWidth()/2, -imgBall.getHeight()/2, 16, imgBall));
				final BufferedImage newImg = ImageProcessing.shrimpify(imgBall, 50);
				// Offsetting by a quarter of the width and height centres an image drawn at half
				// scale.
				imageSets.put(key + "x", new ImageSet(-width/4, -height/4, 16, newImg));
			}
		}
		return width;
	}

	public static String key(int who) {
		return new StringBuilder()
			.append(ZertzBallSkin.class.getSimpleName())
			.append("#")
			.append(who)
			.toString();
	}

}
