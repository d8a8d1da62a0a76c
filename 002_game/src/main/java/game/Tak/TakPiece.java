/*
 * Draws the images for Tak pieces and caches them by the string that key() builds. An image can
 * hold a flat stone, wall or capstone, an optional cross-shaped path background, and a stack whose
 * layer colours come from the bits of stackBody. ensurePresent builds an image only when its key
 * is absent, and stores a shrunken copy beside it. makeImage lays out a diagonal run of squares
 * using calcOff, calcTopDim and calcBasePos, then draws the wall or capstone shape in the topmost
 * square.
 */
package game.Tak;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public final class TakPiece extends BasePieceSkin
{
	static final Color[] TOWER_EDGE = { Color.BLACK, Color.LIGHT_GRAY };
	static final Color[] TOWER_BG = { new Color(255, 255, 255, 100), new Color(0, 0, 0, 100) };
	/**
	 * Named booleans so the cap and wall arguments to ensurePresent read clearly where they are
	 * passed.
	 */
	public static final boolean WALL = true, CAP = true, NO_WALL = false, NO_CAP = false;

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
			EnumSet<DisplayFlag> flags)
	{
		// Preloads ten single-layer images: flat stones and capstones with and without the path
		// background, and walls without it, each with stackBody bit 0 clear and set.
		final int spacing = Math.min(width, height), size = Math.min(width, height);

		ensurePresent(imageSets, size, NO_CAP, NO_WALL, true, 1, 0L);
		ensurePresent(imageSets, size, NO_CAP, NO_WALL, true, 1, 1L);
		ensurePresent(imageSets, size, NO_CAP, NO_WALL, false, 1, 0L);
		ensurePresent(imageSets, size, NO_CAP, NO_WALL, false, 1, 1L);
		ensurePresent(imageSets, size, NO_CAP, WALL, false, 1, 0L);
		ensurePresent(imageSets, size, NO_CAP, WALL, false, 1, 1L);
		ensurePresent(imageSets, size, CAP, NO_WALL, true, 1, 0L);
		ensurePresent(imageSets, size, CAP, NO_WALL, true, 1, 1L);
		ensurePresent(imageSets, size, CAP, NO_WALL, false, 1, 0L);
		ensurePresent(imageSets, size, CAP, NO_WALL, false, 1, 1L);

		return spacing;
	}

	public static void ensurePresent(Map<String, ImageSet> imageSets, int size, boolean isCap, boolean isWall,
			boolean drawPaths, int stackHt, long stackBody)
	{
		final String key = key(isCap, isWall, drawPaths, stackHt, stackBody);
		// A key already in the map is left as it is, so repeated calls only build the images that
		// are missing.
		if (imageSets.containsKey(key))
			return;

		final ImageSet imgSet = makeImage(size, isCap, isWall, drawPaths, stackHt, stackBody);
		imageSets.put(key, imgSet);
		// The shrunken copy is stored under the same key with "x" appended.
		final ImageSet shrunkSet = new ImageSet(-size / 2, -size / 2, 16,
				ImageProcessing.shrimpify(imgSet.getImage(), 50));
		imageSets.put(key + "x", shrunkSet);
	}

	public static ImageSet makeImage(int size, boolean isCap, boolean isWall, boolean drawPaths, int stackHt,
			long stackBody)
	{
		final BufferedImage imgMaster = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2dMaster = (Graphics2D) imgMaster.getGraphics();
		g2dMaster.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2dMaster.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		if (drawPaths)
			drawPaths(size, stackBody, g2dMaster);

		// walls and capstones draw their own top piece
		final int base = isWall | isCap ? 1 : 0;

		// Example: size 100 and stackHt 3 give off = min(10, 16) = 10, topDim = min(50, 80) = 50
		// and basePos = (100 - 50 - 20) / 2 = 15, so the squares sit at 15, 25 and 35.
		final int off = calcOff(size, stackHt), topDim = calcTopDim(size, stackHt, off);
		final int basePos = calcBasePos(size, stackHt, off, topDim);

		// Layers are drawn from the highest index down, so layer 0 lands last at basePos. For a
		// wall or cap, base is 1 and layer 0 is left for that shape. A lone wall or cap draws no
		// squares.
		if (stackHt > 1 || (!isWall && !isCap))
			for (int i = stackHt - 1; i >= base; --i)
			{
				// Bit i of stackBody sets the layer colour: a clear bit gives near-white and a set
				// bit gives near-black, each shaded by i so that neighbouring layers differ
				// slightly.
				final int c = (stackBody & (1L << i)) == 0 ? 0 : 1, s = basePos + off * i;

				g2dMaster.setColor(c == 0 ? new Color(255 - i, 255 - i, 255 - i) : new Color(i, i, i));
				g2dMaster.fillRect(s, s, topDim, topDim);
				g2dMaster.setColor(TOWER_EDGE[c]);
				g2dMaster.drawRect(s, s, topDim, topDim);
			}

		if (isWall)
			drawWall(g2dMaster, topDim, stackBody, basePos);
		if (isCap)
			drawCapstone(g2dMaster, topDim, stackBody, basePos);

		return new ImageSet(-size / 2, -size / 2, 16, imgMaster);
	}

	static int calcBasePos(int size, int stackHt, int off, int topDim)
	{
		return (size - topDim - off * (stackHt - 1)) / 2;
	}

	static int calcTopDim(int size, int stackHt, int off)
	{
		return Math.min(size / 2, size - off * (stackHt - 1));
	}

	static int calcOff(int size, int stackHt)
	{
		return Math.min(size / 10, size / (2 * stackHt));
	}
	
	static void drawCapstone(Graphics2D g2dMaster, int capSize, long stackBody, int basePos)
	{
		final Shape oval = getCapstone(capSize, basePos);
		// The wall and capstone colour comes from bit 0 only, the same bit that layer 0 of a plain
		// stack would use.
		g2dMaster.setColor((stackBody & 1L) == 0 ? new Color(255, 255, 255) : new Color(0, 0, 0));

		g2dMaster.fill(oval);
		g2dMaster.setColor(TOWER_EDGE[(int) (stackBody & 1L)]);
		g2dMaster.draw(oval);
	}

	static Shape getCapstone(int capSize, int basePos)
	{
		return new Ellipse2D.Float(basePos, basePos, capSize, capSize);
	}

	static void drawWall(Graphics2D g2dMaster, int s, long stackBody, int basePos)
	{
		final Shape path = getWall(s, basePos);
		g2dMaster.setColor((stackBody & 1L) == 0 ? new Color(255, 255, 255) : new Color(0, 0, 0));

		g2dMaster.fill(path);
		g2dMaster.setColor(TOWER_EDGE[(int) (stackBody & 1L)]);
		g2dMaster.draw(path);
	}

	static Shape getWall(int s, int basePos)
	{
		// The four points make a slanted band from the top-right corner to the bottom-left corner,
		// cut in by a third of s at each end.
		final int p = s / 3;
		final GeneralPath path = new GeneralPath();

		path.moveTo(basePos + s - p, basePos); // top
		path.lineTo(basePos + s, basePos + p); // right
		path.lineTo(basePos + p, basePos + s); // bottom
		path.lineTo(basePos, basePos + s - p); // left
		path.closePath();

		return path;
	}

	static void drawPaths(int size, long stackBody, Graphics2D g2dMaster)
	{
		// Builds a plus shape whose arms run between d and size - d and reach every edge; for size
		// 100, d is 40 and each arm is 20 wide.
		final int d = 2 * size / 5;
		final GeneralPath path = new GeneralPath();
		path.moveTo(d, 0);
		path.lineTo(d, d);
		path.lineTo(0, d);
		path.lineTo(0, size - d);
		path.lineTo(d, size - d);
		path.lineTo(d, size);
		path.lineTo(size - d, size);
		path.lineTo(size - d, size - d);
		path.lineTo(size, size - d);
		path.lineTo(size, d);
		path.lineTo(size - d, d);
		path.lineTo(size - d, 0);
		path.closePath();

		// Translucent white when bit 0 of stackBody is clear, translucent black when it is set.
		g2dMaster.setColor(TOWER_BG[(int) (stackBody & 1L)]);
		g2dMaster.fill(path);
	}

	public static String key(boolean isCap, boolean isWall, boolean drawPaths, int stackHt, long stackBody)
	{
		final StringBuilder sb = new StringBuilder();
		sb.append(TakPiece.class.getSimpleName());
		// Cap is checked before wall, so a piece flagged as both is keyed as a cap.
		if (isCap)
			sb.append("/Cap/");
		else if (isWall)
			sb.append("/Wall/");
		else
			sb.append("/Stone/");

		if (drawPaths)
			sb.append("Paths/");

		sb.append(stackHt);
		// Example: a cap with paths, height 1 and body 1 gives "TakPiece/Cap/Paths/1/1". The
		// height matters in the key because toBinaryString drops leading zero bits.
		sb.append("/").append(Long.toBinaryString(stackBody));
		return sb.toString();
	}
}
