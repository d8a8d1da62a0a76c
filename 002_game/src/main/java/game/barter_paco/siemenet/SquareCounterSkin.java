/*
 * Supplies raised-square piece images for players 1 and 2, stored in the shared image map under
 * keys built by key(who), which drawing code uses to look them up.
 */
package game.barter_paco.siemenet;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Draw pieces as raised squares, with colours from a static set of colours. 
 */
public class SquareCounterSkin extends BasePieceSkin
{
	/**
	 * Indexed by player id, and slot 0 is unused.
	 */
	private static final Color COLOURS[] = new Color[] { null, Colours.IVORY.getColour(), Colours.OUTER_SPACE.getColour()};
	
	@Override
	public int createGraphics(
			final Topology		topo,
			final int			cellSize, 
			final int			minLineLength,
			final Map<String, ImageSet> imageSets,
			final int			pieceDim,
			final EnumSet<DisplayFlag> flags
			)
	{
		for (int who = 1; who <= 2; who++)
		{
			final BufferedImage imgSquare = squareImage(cellSize, COLOURS[who]);
			// Negative half-size offsets centre the square on its cell position.
			final ImageSet imgSetA = new ImageSet(-(imgSquare.getWidth()  / 2), -(imgSquare.getHeight() / 2), 16, imgSquare);
			imageSets.put(key(who), imgSetA);
		}
		
		return cellSize;
	}
	
	public static String key(int who)
	{
		// For example, player 2 gets "SquareCounterSkin#2".
		return SquareCounterSkin.class.getSimpleName() + "#" + who;
	}
	
	/**
	 * The square is r pixels on each side and is filled with fill3DRect's raised shading.
	 */
	private static BufferedImage squareImage(final int r, final Color colour)
	{
		final int size = r;
		
		final BufferedImage img =  new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2d = img.createGraphics();
		g2d.setPaint(colour);
		g2d.fill3DRect(0, 0, r, r, true);
		
		return img;
	}
}
