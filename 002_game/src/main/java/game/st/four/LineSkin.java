/*
 * Renders each line piece as a filled rectangle, one horizontal and one vertical image per colour,
 * and stores each with a dimmed copy in the shared image-set map. The keys built here are the ones
 * FourPieces.imageKey produces for line pieces.
 */
package game.st.four;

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

public class LineSkin extends BasePieceSkin{

	static final FourPieces[] pieces = new FourPieces[] { FourPieces.BLUE_LINE, FourPieces.GREEN_LINE, FourPieces.RED_LINE, FourPieces.YELLOW_LINE };

	/**
	 * Joins the simple class name, "#", the colour id, "#", the orientation text, and an "x" when
	 * disabled. For example, a disabled red line becomes "LineSkin#64#", then the orientation,
	 * then "x".
	 */
	public static final String key(final int colourId, final String orientation, final boolean isDisabled) {
		return new StringBuilder(LineSkin.class.getSimpleName()).append("#").append(colourId).append("#").append(orientation).append( isDisabled ? "x" : "" ).toString();
	}

	@Override
	public int createGraphics(final Topology t, final int width, final int height, final Map<String, ImageSet> imageSets, final int numPlayers, final EnumSet<DisplayFlag> flags) {
		for (final FourPieces pieceDetails : pieces) {
			final Color baseColour = pieceDetails.colourPalette;
			// For a 40-pixel cell, the horizontal image is 80x40 at offset (-20, -22) and the
			// vertical image is 40x80 at offset (-20, -62).
			drawOnePiece(-width, -height, -width / 2, -2 - height / 2, width * 2, height, baseColour, imageSets, key(pieceDetails.pieceColour, FourPieceOrientation.H.toString(), false));
			drawOnePiece(-width, -height, -width / 2, -2 - (3 * height) / 2, width, height * 2, baseColour, imageSets, key(pieceDetails.pieceColour, FourPieceOrientation.V.toString(), false));
		}
		return width;
	}

	private static void drawOnePiece(final int shadX, final int shadY, final int offX, final int offY, final int width, final int height, final Color colour, final Map<String, ImageSet> imageSets, final String key) {
		final BufferedImage img_master = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2d_master = (Graphics2D) img_master.getGraphics();
		g2d_master.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d_master.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d_master.setPaint(colour);
		// Starting at (1, 1) leaves the top row and the left column transparent.
		g2d_master.fillRect(1, 1, width, height);

		final ImageSet imgSetA = new ImageSet(offX, offY, 16, img_master);
		imageSets.put(key, imgSetA);

		// Disabled variant, stored under the key with an "x" suffix.
		final ImageSet imgSetB = new ImageSet(offX, offY, 16, ImageProcessing.shrimpify(img_master, 40));
		// Adding "x" here gives the same key as key(..., true), so disabled lookups find this
		// copy.
		imageSets.put(key + "x", imgSetB);
	}

}
