/*
 * Loads shelf tile images from a fixed list of files, one per tile value, and registers each under
 * a key, while key(value) maps a tile value to its image index.
 */
package game.bertocchi.libraria;

import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.LocalFilePieceSkin;

public class ShelfTileSkin extends LocalFilePieceSkin
{
	private static final String[] BOOKS = new String[] { 
		"libraria_mouse.gif",
		"libraria_empty.gif",
		"libraria_1.gif",
		"libraria_2.gif",
		"libraria_3.gif",
	};
	
	public ShelfTileSkin()
	{
		super(BOOKS);
	}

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
		// Sizes this small yield 1 and load no images.
		if (cellSize <= 1 || minLineLength <= 1)
			return 1;
		
		for (int who = 0; who < BOOKS.length; who++)
		{
			final String key = LocalFilePieceSkin.key(getClass().getSimpleName(), who);
			
			// Images already in the map are not loaded again.
			if (imageSets.containsKey(key))
				continue;
			
			final String filename = BOOKS[who];
			if (filename != null)
			{
				final BufferedImage img = loadImage(filename, cellSize, minLineLength);
				// The offset (0, -height) anchors this image differently from the centred disc and
				// square skins.
				final ImageSet imgSetA = new ImageSet(0, -img.getHeight(), 16, img);
				imageSets.put(key, imgSetA);
			}
		}
		
		return cellSize;
	}
	
	public static final String key(final int value)
	{
		// Shifts by one so tile values -1 to 3 map to indices 0 to 4, for example -1 selects the
		// first file.
		return LocalFilePieceSkin.key(ShelfTileSkin.class.getSimpleName(), value+1);
	}
}
