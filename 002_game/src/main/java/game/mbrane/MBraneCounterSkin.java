/*
 * Builds a counter image for each player and each value 0–8: a filled square in the player's
 * colours with the number drawn over it, plus a shrunken copy for counters converted during
 * scoring. Images are stored under key(value, player), and under that key with "x" appended, the
 * same names MBrane.drawables uses.
 */
package game.mbrane;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class MBraneCounterSkin extends BasePieceSkin {

	/**
	 * Indexed by player number; the loop starts at player 1, so slot 0 is never read.
	 */
	private static final Color[] BG_COLOUR = new Color[] { null, Colours.IVORY.getColour(), Colours.INDIGO.getColour() };
	private static final Color[] FG_COLOUR = new Color[] { null, Colours.BLACK.getColour(), Colours.GOLD.getColour() };
	/**
	 * Highest counter value, matching the nine bits 0–8 in MBrane's possibility masks.
	 */
	private static final int MAX_COUNT = 8;

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
			EnumSet<DisplayFlag> flags) {
		for (int who = 1; who <= numPlayers; who++) {
			for (int ct = 0; ct <= MAX_COUNT; ct++) {

				BufferedImage imgSquare = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2d = imgSquare.createGraphics();
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g2d.setColor(BG_COLOUR[who]);
				// Leaves a one-pixel transparent edge around the square.
				g2d.fillRect(1, 1, width - 2, width - 2);
				BufferedImage number = FontUtilities.createTextImage("" + ct, 0.90, FG_COLOUR[who], width, height);
				g2d.drawImage(number, 0, 0, null);
				g2d.dispose();
				ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 0x10, imgSquare);
				imageSets.put(key(ct, who), imgSetA);
				// Shrunken variant marks counters converted during scoring
				ImageSet imgSetB = new ImageSet(-width / 2, -height / 2, 0x10, ImageProcessing.shrimpify(imgSquare, 50));
				imageSets.put(key(ct, who) + "x", imgSetB);
			}
		}
		return width;
	}

	/**
	 * Joins class name, player and value; e.g. player 2, value 7 gives "MBraneCounterSkin#2@7",
	 * and MBrane appends "x" for the converted image.
	 */
	public static String key(int countValue, int co) {
		return MBraneCounterSkin.class.getSimpleName() + "#" + co + "@" + countValue;
	}
}
