/*
 * Builds four red line images with a glowing outline, each centred on its anchor: one for each
 * diagonal, one horizontal and one vertical. Each is a width-by-width square stored in the image
 * map under a fixed direction key. The height is checked only for a minimum size, and the returned
 * width is the rendered size.
 */
package game.misc.ttt10;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

//-----------------------------------------------------------------------------

public class LineSkin extends BasePieceSkin
{
	//-------------------------------------------------------------------------

	@Override
	public int createGraphics
	(
		final Topology t, final int width, final int h, final Map<String, ImageSet> imageSets, 
		final int numPlayers, final EnumSet <DisplayFlag> flags
	)
	{
		// Sizes of one pixel or less produce no images and report a size of 1.
		if (width <= 1 || h <= 1)
			return 1;

		// Line thickness is a twentieth of the width but never below 7: width 200 gives 10, while
		// width 100 gives 5 and is raised to 7.
		final int lineWidth = Math.max(7, width / 20);

		// The image is square on width alone, and this line runs from the top-left corner to the
		// bottom-right corner.
		final BufferedImage brTlImg = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D brTlG2d = brTlImg.createGraphics();
		ImageProcessing.drawWithGlowingOutline(brTlG2d, Color.RED, new Line2D.Double(0, 0, width, width), 1, lineWidth, 2);
		// The negative half-size offsets place the image's centre on the drawing point, and put
		// overwrites any earlier image under the same key.
		imageSets.put("BR_TL", new ImageSet(-brTlImg.getWidth() / 2, -brTlImg.getHeight() / 2, 16, brTlImg));


		final BufferedImage lrImg = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D lrG2d = lrImg.createGraphics();
		ImageProcessing.drawWithGlowingOutline(lrG2d, Color.RED, new Line2D.Double(0, width/2, width, width/2), 1, lineWidth, 2);
		imageSets.put("L_R", new ImageSet(-lrImg.getWidth() / 2, -lrImg.getHeight() / 2, 16, lrImg));

		final BufferedImage btImg = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D btG2d = btImg.createGraphics();
		ImageProcessing.drawWithGlowingOutline(btG2d, Color.RED, new Line2D.Double(width/2, 0, width/2, width), 1, lineWidth, 2);
		imageSets.put("B_T", new ImageSet(-btImg.getWidth() / 2, -btImg.getHeight() / 2, 16, btImg));

		final BufferedImage blTrImg = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D blTrG2d = blTrImg.createGraphics();
		// This diagonal runs from the top-right corner to the bottom-left corner, the mirror of
		// the first one.
		ImageProcessing.drawWithGlowingOutline(blTrG2d, Color.RED, new Line2D.Double(width, 0, 0, width), 1, lineWidth, 2);
		imageSets.put("BL_TR", new ImageSet(-blTrImg.getWidth() / 2, -blTrImg.getHeight() / 2, 16, blTrImg));

		// Returns the width even though height may differ, since every image is width by width.
		return width;
	}
}

//-----------------------------------------------------------------------------
