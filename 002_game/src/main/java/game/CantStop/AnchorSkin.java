/*
 * Builds disc images in five colours, one per player index, and stores each under a key. It also
 * stores a copy passed through ImageProcessing.shrimpify with argument 100, under the same key
 * with "x" appended. Each colour's pair of images uses its own anchor offset, so discs of
 * different players are placed at different points.
 */
package game.CantStop;

import aiai.core.graphics.Colours;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class AnchorSkin extends BasePieceSkin {
	public AnchorSkin() {}

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
		// If either size is 1 or less, no images are added and the return value is 1.
		if (width <= 1 || height <= 1) {
			return 1;
		}
		Colours agents[] = new Colours[]{Colours.WHITE, Colours.COBALT_GREEN, Colours.RED, Colours.BLUE_VIOLET, Colours.BANANA};
		final int[] offsets = new int[5];
		offsets[0] = 0;
		// Offsets by player index: width 100 gives 0, -10, -5, 10, 5, so player 1's anchor is -50
		// - (-10) = -40 on both axes.
		offsets[1] = -width / 10;
		offsets[2] = -width / 20;
		offsets[3] = width / 10;
		offsets[4] = width / 20;
		for (int who = 0; who < agents.length; who++) {
			BufferedImage imgDisc = new DiscImage(4 * width / 5, agents[who].getColour());
			ImageSet imgSetA = new ImageSet(-width / 2 - offsets[who], -height / 2 - offsets[who], 16, imgDisc);
			imageSets.put(key(who), imgSetA);
			ImageSet imgSetB = new ImageSet(-width / 2 - offsets[who], -height / 2 - offsets[who], 16, ImageProcessing.shrimpify(imgDisc, 100));
			imageSets.put(key(who) + "x", imgSetB);
		}
		return width;

	}


	/**
	 * Key for a player index, for example "AnchorSkin#2".
	 */
	public static String key(int who) {
		return AnchorSkin.class.getSimpleName() + "#" + who;
	}
}
