/*
 * Builds the bitmaps a Flink board draws from and stores each in the caller's map under a string
 * key. createGraphics fills one tile for each player 1 and 2 and each depth 0 to 9, and keys it
 * with key(who, depth). Each tile is shaded from COLOURS_BY_DEPTH and overlaid with a glow. It
 * then adds glyph images under "wdebug" and "bdebug", plus rotated, shifted variants suffixed with
 * LABELS. COLOURS_BY_DEPTH is built once at class initialisation through interpolate, so the
 * shading table exists before any tile is painted. displayKeys is not supported and throws.
 */
package game.nestor.flink;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

/**
 * Drawing logic for a single piece in the game of Flink
 * 
 */
public class FlinkPiece implements Skin {

	/**
	 * Suffixes for the six direction keys; a label's position in this array is the index d used
	 * for angles, offX and offY in createGraphics.
	 */
	static final String[] LABELS = { "N", "E", "S", "W", "UP", "DOWN" };

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
			EnumSet<DisplayFlag> flags) {

		// Two players times ten depths gives twenty tiles; these bounds must match
		// COLOURS_BY_DEPTH, whose rows 1 and 2 hold ten colours each and whose row 0 is null.
		for (int depth = 0; depth < 10; depth++)
			for (int who = 1; who <= 2; who++) {
				BufferedImage img_master = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2d_master = (Graphics2D) img_master.getGraphics();
				g2d_master.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d_master.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

				// Fill bg for mid-tone
				g2d_master.setColor(COLOURS_BY_DEPTH[who][depth]);
				g2d_master.fillRect(0, 0, width, height);

				// Player 1 glows blue and player 2 red; depth + 48 differs per tile, and the two
				// size arguments are 70% and 100% of the shorter side, e.g. 44 and 64 for a 64×80
				// tile.
				FontUtilities.glowingImage(g2d_master, width, height, who == 1 ? Colours.BLUE.getColour() : Colours.RED.getColour(),
						depth + 48, (int) (Math.min(width, height) * 0.7), Math.min(width, height), 2);

				// The offsets are negative half sizes, e.g. (-32, -32) for a 64×64 tile.
				ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, img_master);
				// Keys look like "FlinkPiece@2/7"; callers must build them with key() to find
				// these tiles.
				imageSets.put(key(who, depth), imgSetA);
			}

		{
			BufferedImage img_master = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = (Graphics2D) img_master.getGraphics();
			BufferedImage ant = FontUtilities.glyphToImage(Colours.BLUE.getColour(), 0x1f41c, width / 2);
			g2d.drawImage(ant, width / 2, height / 2, null);
			ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, img_master);
			imageSets.put("wdebug", imgSetA);
		}

		{
			BufferedImage img_master = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = (Graphics2D) img_master.getGraphics();
			BufferedImage ant = FontUtilities.glyphToImage(Colours.RED.getColour(), 0x1f41c, width / 2);
			g2d.drawImage(ant, 0, 0, null);
			ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, img_master);
			imageSets.put("bdebug", imgSetA);
		}

		{
			// Quarter turns in radians for N, E, S and W; UP and DOWN keep the glyph unrotated.
			double angles[] = { 0, 0.5 * Math.PI, 1 * Math.PI, 1.5 * Math.PI, 0, 0 };
			int offX[], offY[];
			offX = new int[6];
			offY = new int[6];
			// Each compass direction shifts the image-set offset by half a tile toward its side,
			// e.g. E adds width / 2 to x; UP and DOWN keep the zero shifts from the array
			// defaults.
			offX[1] = width / 2; // E
			offX[3] = -width / 2; // W
			offY[0] = -height / 2; // N
			offY[2] = height / 2; // S

			for (int d = 0; d < 6; d++) {
				BufferedImage img_master = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2d = (Graphics2D) img_master.getGraphics();
				BufferedImage ant = FontUtilities.glyphToImage(Colours.BLUE.getColour(), 0x1f41c, width / 2);
				// The glyph is requested at width / 2 and drawn a quarter tile in, at (width / 4,
				// height / 4).
				g2d.drawImage(ImageProcessing.rotate(ant, angles[d]), width / 4, height / 4, null);
				ImageSet imgSetA = new ImageSet(-width / 2 + offX[d], -height / 2 + offY[d], 16, img_master);
				imageSets.put("wdebug" + LABELS[d], imgSetA);

				// The same steps repeated in red for the "bdebug" keys, so both colours get all
				// six variants.
				img_master = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				g2d = (Graphics2D) img_master.getGraphics();
				ant = FontUtilities.glyphToImage(Colours.RED.getColour(), 0x1f41c, width / 2);
				g2d.drawImage(ImageProcessing.rotate(ant, angles[d]), width / 4, height / 4, null);
				imgSetA = new ImageSet(-width / 2 + offX[d], -height / 2 + offY[d], 16, img_master);
				imageSets.put("bdebug" + LABELS[d], imgSetA);
			}
		}

		// The tile width is the returned value.
		return width;
	}

	@Override
	/** no parts */
	public String[] displayKeys(final Object state) {
		// Throws on every call, so no caller can get display keys from this skin.
		throw new UnsupportedOperationException("Flink doesn't require this method.");
	}

	/**
	 * Blend from start towards end by the given step (0 = start colour, 9 = end colour).
	 */
	private static final Color interpolate(final Color start, final Color end, final int step) {
		// Weight on the start colour for steps 0 to 9; a step outside 0..9 throws on the array
		// index. Example: a channel of 200 blended toward 128 at step 2 has lambda 0.5 and gives
		// (int)(100 + 64) = 164.
		final double STEPS[] = { 1.0, 0.7, 0.5, 0.4, 0.3, 0.25, 0.2, 0.15, 0.1, 0 };
		double lambda = STEPS[step]; // linear interpolation
		return new Color((int) (start.getRed() * lambda + end.getRed() * (1.0 - lambda)),
				(int) (start.getGreen() * lambda + end.getGreen() * (1.0 - lambda)),
				(int) (start.getBlue() * lambda + end.getBlue() * (1.0 - lambda)));
	}

	/**
	 * The row is the player (1 or 2) and the column the depth 0 to 9. Row 0 is null, so player 0
	 * must never be looked up. Depth 0 is the pure start colour and depth 9 is the grey
	 * 128,128,128.
	 */
	private static final Color[][] COLOURS_BY_DEPTH = new Color[][] { null, //empty
			new Color[] { interpolate(Colours.WHITE.getColour(), new Color(128, 128, 128), 0),
					interpolate(Colours.WHITE.getColour(), new Color(128, 128, 128), 1),
					interpolate(Colours.WHITE.getColour(), new Color(128, 128, 128), 2),
					interpolate(Colours.WHITE.getColour(), new Color(128, 128, 128), 3),
					interpolate(Colours.WHITE.getColour(), new Color(128, 128, 128), 4),
					interpolate(Colours.WHITE.getColour(), new Color(128, 128, 128), 5),
					interpolate(Colours.WHITE.getColour(), new Color(128, 128, 128), 6),
					interpolate(Colours.WHITE.getColour(), new Color(128, 128, 128), 7),
					interpolate(Colours.WHITE.getColour(), new Color(128, 128, 128), 8),
					interpolate(Colours.WHITE.getColour(), new Color(128, 128, 128), 9) },
			new Color[] { interpolate(Colours.BLACK.getColour(), new Color(128, 128, 128), 0),
					interpolate(Colours.BLACK.getColour(), new Color(128, 128, 128), 1),
					interpolate(Colours.BLACK.getColour(), new Color(128, 128, 128), 2),
					interpolate(Colours.BLACK.getColour(), new Color(128, 128, 128), 3),
					interpolate(Colours.BLACK.getColour(), new Color(128, 128, 128), 4),
					interpolate(Colours.BLACK.getColour(), new Color(128, 128, 128), 5),
					interpolate(Colours.BLACK.getColour(), new Color(128, 128, 128), 6),
					interpolate(Colours.BLACK.getColour(), new Color(128, 128, 128), 7),
					interpolate(Colours.BLACK.getColour(), new Color(128, 128, 128), 8),
					interpolate(Colours.BLACK.getColour(), new Color(128, 128, 128), 9) } };

	public static String key(final int who, final int depth) {
		// Joins the class name, player and depth, e.g. who 1 and depth 3 give "FlinkPiece@1/3".
		return FlinkPiece.class.getSimpleName() + "@" + who + "/" + depth;
	}

}
