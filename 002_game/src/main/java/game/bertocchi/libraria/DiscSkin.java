/*
 * Builds one disc image per player, coloured by player id and stored under key(who) for drawing
 * code to look up.
 */
package game.bertocchi.libraria;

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

/**
 * Draw pieces as discs, with colours from a static set of colours. 
 */
public class DiscSkin extends BasePieceSkin
{
	private static final Color COLOURS[] = new Color[] { null, Colours.GREEN.getColour(), Colours.RED.getColour()};
	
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
		// Returns 1 without making images when the cell or line size is too small to draw.
		if (cellSize <= 1 || minLineLength <= 1)
			return 1;
		
		for (int who = 1; who <= pieceDim; who++)
		{
			// The disc is built from half the cell size, and negative half-size offsets centre it
			// on the cell.
			final BufferedImage imgDisc = new DiscImage(cellSize / 2, COLOURS[who]);
			final ImageSet imgSetA = new ImageSet(-(imgDisc.getWidth()  / 2), -(imgDisc.getHeight() / 2), 16, imgDisc);
			imageSets.put(key(who), imgSetA);
		}
		
		return cellSize;
	}
	
	public static String key(int who)
	{
		// For example, player 1 gets "DiscSkin#1".
		return DiscSkin.class.getSimpleName() + "#" + who;
	}
}
