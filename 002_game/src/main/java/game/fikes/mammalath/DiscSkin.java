/*
 * Draws one coloured disc per player and stores each under the key that Mammalath uses to draw a
 * claimed cell; the colours match the player names Green and Red.
 */
package game.fikes.mammalath;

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

public class DiscSkin extends BasePieceSkin {
	private static final Color[] COLOURS;

	static {
		// Index 0 stays null because player numbers start at 1.
		COLOURS = new Color[3];
		COLOURS[1] = Colours.GREEN.getColour();
		COLOURS[2] = Colours.RED.getColour();
	}

	@Override
	public int createGraphics(Topology t, int width, int height,
			Map<String, ImageSet> imageSets, int numPlayers,
			EnumSet<DisplayFlag> flags) {

		// If the cell is too small to draw on, no discs are made and 1 is returned instead of the
		// width.
		if (width > 1 && height > 1) {

			for (int who = 1; who <= numPlayers; who++) {
				BufferedImage imgDisc = new DiscImage(width / 2, COLOURS[who]);
				ImageSet imgSetA = new ImageSet(-imgDisc.getWidth() / 2,
						-imgDisc.getHeight() / 2, 16, imgDisc);
				imageSets.put(key(who), imgSetA);
			}

		} else
			return 1;

		return width;
	}

	public static String key(int who) {
		return DiscSkin.class.getSimpleName() + "#" + who;
	}
}
