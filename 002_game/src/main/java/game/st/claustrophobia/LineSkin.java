/*
 * Builds and caches one image per line joining two cells on the circle, keyed by the ordered cell
 * pair. Claustrophobia's drawables calls addLine for each unbroken path, then adds an item at the
 * first cell under the same key.
 */
package game.st.claustrophobia;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class LineSkin extends BasePieceSkin
{
	@Override
	public int createGraphics
	(
			final Topology t,
			final int width,
			final int height,
			final Map<String, ImageSet> imageSets,
			final int numPlayers,
			final EnumSet<DisplayFlag> flags
	)
	{
		// Draws nothing itself, because line images are built on demand by addLine.
		return width;
	}

	public static void addLine(final GameDrawer drawer, final Topology t, final int p1, final int p2)
	{
		final String key = LineSkin.key(p1, p2);

		// A line already cached in the drawer is not rendered again.
		if (drawer.containsKey(key))
			return;

		System.out.println("Rendering " + p1 + "," + p2 + " at size " + drawer.boardSize());
		// 41% is the midpoint of the board's 36% and 46% radii, so lines end on the cell dots.
		final int r = drawer.boardSize() * 41 / 100;
		// Width is 1/200 of the board, capped at 5 pixels, and is 0 on boards under 200 pixels.
		final int lineW = Math.min(drawer.boardSize() / 200, 5);
		final double angle = 2 * Math.PI / t.cellCount();
		final double angleStart = Math.PI / 2.0;

		double p1x = r * Math.cos(Math.PI / 2.0 + p1 * angle);
		double p1y = r * Math.sin(Math.PI / 2.0 + p1 * angle);

		double p2x = r * Math.cos(Math.PI / 2.0 + p2 * angle);
		double p2y = r * Math.sin(Math.PI / 2.0 + p2 * angle);

		// Move towards +'ve
		if (p1x < p2x)
		{
			p2x -= p1x;
			p1x = 0;
		}
		else
		{
			p1x -= p2x;
			p2x = 0;
		}

		if (p1y < p2y)
		{
			p2y -= p1y;
			p1y = 0;
		}
		else
		{
			p1y -= p2y;
			p2y = 0;
		}

		final int w = (int) Math.ceil(Math.abs(p1x - p2x));
		final int h = (int) Math.ceil(Math.abs(p1y - p2y));
		final Line2D line = new Line2D.Double(lineW + p1x, lineW + p1y, lineW + p2x, lineW + p2y);

		// The lineW padding on every side keeps the line's thickness and glow inside the image.
		final BufferedImage img = new BufferedImage(w + 2 * lineW, h + 2 * lineW, BufferedImage.TYPE_INT_ARGB);
		ImageProcessing.drawWithGlowingOutline(img.createGraphics(), Colours.BLACK.getColour(), line, 1, lineW, 2);

		// The line is drawn at cell p1, so the offset brings p1's point in the image onto it.
		final ImageSet imageSet = new ImageSet((int) (-p1x - lineW), (int) (-p1y - lineW), 15, img);

		drawer.add(key, imageSet);
	}

	public static String key(final int p1, final int p2)
	{
		// The key is ordered, so (3-5) and (5-3) differ, and drawables always passes the lower
		// cell first.
		return LineSkin.class.getSimpleName() + "#" + "(" + p1 + "-" + p2 + ")";
	}
}
