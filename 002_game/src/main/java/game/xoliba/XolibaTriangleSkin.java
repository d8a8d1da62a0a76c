/*
 * Builds the triangle piece images for every player colour, three sizes and twelve orientations,
 * and stores them in the shared image map under names from key(). Each image is a canvas four
 * times the scaled cell size, with one corner of the triangle at its centre (2w, 2h). The first
 * four orientations start from the obtuse corner and take two entries of DIRNS; the other eight
 * start from an acute corner and take entries 0 and 2 of DIRNS2. The ImageSet offset of -2w, -2h
 * puts that centre corner on the drawing point.
 */
package game.xoliba;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class XolibaTriangleSkin extends BasePieceSkin {

	/**
	 * Indexed by player number; createGraphics counts players from 1, so index 0 is reached only
	 * through key().
	 */
	private static final Color[] colours = { Colours.WHITE.getColour(), Colours.RED.getColour(),
			Colours.BLUE.getColour(), Colours.GREEN.getColour() };

	@Override
	public int createGraphics(final Topology t, final int width, final int height, final Map<String, ImageSet> imageSets,
			final int numPlayers, final EnumSet<DisplayFlag> flags) {
		// Cells smaller than 2 pixels in either direction produce no images, and the method
		// returns 1.
		if (width > 1 && height > 1) {
			for (int colour = 1; colour <= numPlayers; ++colour) {
				for (int size = 1; size <= 3; ++size) {
					for (int orientation = 0; orientation < 12; ++orientation) {
						// Each size multiplies the cell size, so width 20 with size 3 gives w = 60
						// and an image 240 pixels wide.
						final int w = width * size, h = height * size;

						final BufferedImage bi = new BufferedImage(4 * w, 4 * h, BufferedImage.TYPE_INT_ARGB);
						final Graphics2D g2d = bi.createGraphics();
						if (orientation < 4) {
							drawFromObtuse(XolibaGame.DIRNS[orientation], g2d, colours[colour], w, h);
						} else {
							drawFromAcute(XolibaGame.DIRNS2[orientation - 4], g2d, colours[colour], w, h);
						}

						final String key = key(colour, size, orientation);
						imageSets.put(key, new ImageSet(-2 * w, -2 * h, 16, bi));
					}
				}
			}
			return width;
		}
		return 1;
	}

	private static void drawFromObtuse(final int[] dirns, final Graphics2D g2d, final Color c, final int w,
			final int h) {
		final GeneralPath path = new GeneralPath();
		path.moveTo(2 * w, 2 * h);
		// Even direction codes reach a diagonal point one w and one h from the centre: 0 is
		// up-left, 2 up-right, 4 down-right and 6 down-left; any other code adds no point.
		for (int d = 0; d < 2; ++d) {
			switch (dirns[d]) {
			case 0:
				path.lineTo(w, h);
				break;
			case 2:
				path.lineTo(3 * w, h);
				break;
			case 4:
				path.lineTo(3 * w, 3 * h);
				break;
			case 6:
				path.lineTo(w, 3 * h);
				break;
			}
		}
		path.closePath();
		// The outline width scales with the piece, so w = 60 gives 3.
		ImageProcessing.drawWithGlowingOutline(g2d, c, path, 1, w / 20, 2);
	}

	private static void drawFromAcute(final int[] dirns, final Graphics2D g2d, final Color c, final int w,
			final int h) {
		final GeneralPath path = new GeneralPath();
		path.moveTo(2 * w, 2 * h);
		// d takes only the values 0 and 2. Odd codes reach the midpoints of the canvas edges, two
		// units from the centre, which makes the sharper angle.
		for (int d = 0; d < 3; d += 2) {
			switch (dirns[d]) {
			case 0:
				path.lineTo(w, h);
				break;
			case 1:
				path.lineTo(2 * w, 0f);
				break;
			case 2:
				path.lineTo(3 * w, h);
				break;
			case 3:
				path.lineTo(4 * w, 2 * h);
				break;
			case 4:
				path.lineTo(3 * w, 3 * h);
				break;
			case 5:
				path.lineTo(2 * w, 4 * h);
				break;
			case 6:
				path.lineTo(w, 3 * h);
				break;
			case 7:
				path.lineTo(0f, 2 * h);
				break;
			}
		}
		path.closePath();
		ImageProcessing.drawWithGlowingOutline(g2d, c, path, 1, w / 20, 2);
	}

	/**
	 * Orientations 0 to 3 are the obtuse ones and 4 to 11 the acute ones, in the same order as the
	 * loop in createGraphics; key(1, 2, 4) gives "XolibaTriangleSkin-Red-sz2-acNE".
	 */
	public static String key(final int who, final int size, final int orientation) {
		final String[] CNAMES = { "White", "Red", "Blue", "Green" };
		final String[] DIRNS = { "obN", "obE", "obS", "obW", "acNE", "acNW", "acEN", "acES", "acSE", "acSW", "acWS",
				"acWN" };

		return XolibaTriangleSkin.class.getSimpleName() + "-" + CNAMES[who] + "-sz" + size + "-" + DIRNS[orientation];
	}

}
