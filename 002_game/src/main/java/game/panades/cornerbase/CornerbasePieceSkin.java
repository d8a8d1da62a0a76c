/*
 * Builds piece images for every player and every letter given to the constructor, then stores them
 * in the caller's map. Each image is a square tile filled with that player's background colour,
 * with the letter drawn centred in the player's ink colour. `createGraphics` stores each tile
 * under `key(who, letter)`, and stores the same tile run through `ImageProcessing.shrimpify` under
 * that key with "x" appended. The colour tables are read by player number starting at 1.
 */
package game.panades.cornerbase;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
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
 * Code common to all image sets for CornerbasePieces.
 */
public class CornerbasePieceSkin extends BasePieceSkin
{
	/**
	 * Letters to render; `createGraphics` produces one tile pair per letter for each player.
	 */
	private final char[] letters;

	/**
	 * Background colours (index 0 is unused).
	 */
	private static final Colours[] BGS = new Colours[]{
			null,
			Colours.RED,
			Colours.BLACK
	};

	/**
	 * Ink colours (index 0 is unused).
	 */
	private static final Colours[] INKS = new Colours[]{
			null,
			Colours.WHITE,
			Colours.WHITE
	};

	public CornerbasePieceSkin(final char... letters)
	{
		this.letters = letters;
	}

	//-------------------------------------------------------------------------

	@Override
	public int createGraphics
	(
		final Topology t, 
		final int width, 
		final int height, 
		final Map<String, ImageSet> out,
		final int numPlayers, 
		final EnumSet<DisplayFlag> flags
	)
	{
		final AgentColour[] agents = AgentColour.values();
		
		// A positive `numPlayers` is used as is; zero or less falls back to one fewer than the
		// number of `AgentColour` values.
		final int maxAgents = numPlayers > 0 ? numPlayers : agents.length-1;
		
		// Player numbers start at 1 so they line up with `BGS` and `INKS`, whose slot 0 is null.
		for (int who = 1; who <= maxAgents; who++)
			for (final char letter : letters)
			{
				BufferedImage tile;
				Graphics2D g2d;

				tile = squareImage(
						width, BGS[who].getColour());
	
				g2d = tile.createGraphics();
				
				// The glyph image has a fully transparent background, so drawing it over the tile
				// adds only the ink and leaves the tile's fill showing around the letter.
				final BufferedImage decoration = FontUtilities.createPieceImage(letter, letter, 0.7, new Color(0, 0, 0, 0), 
					INKS[who].getColour(), tile.getWidth(), tile.getHeight());
				
				// Each offset is half the size difference, which centres the glyph; a 64-pixel
				// tile with a 44-pixel glyph draws it at 10.
				g2d.drawImage
				(
					decoration,
					(tile.getWidth() - decoration.getWidth()) / 2, 
					(tile.getHeight() - decoration.getHeight()) / 2, 
					null
				);
	
				// Releases the graphics context once the glyph is painted, before the tile is
				// stored and copied.
				g2d.dispose();
				
				out.put(
						key(who, letter),
						new ImageSet(
								-tile.getWidth() / 2, 
								-tile.getHeight() / 2, 
								16, 
								tile
								)
						);
	
				final BufferedImage tileShrimpy = ImageProcessing.shrimpify(tile, 100);
				out.put(
						key(who, letter) + "x",
						new ImageSet(
								-tile.getWidth() / 2, 
								-tile.getHeight() / 2, 
								16, 
								tileShrimpy
								)
						);
			}

		// Returns the width it was given, unchanged.
		return width;
	}

	//-------------------------------------------------------------------------

	private static BufferedImage squareImage
	(
		final int width, 
		final Color baseColour
	)
	{
		final int size = width;
		final BufferedImage master = new BufferedImage
		(
			size, size, 
			BufferedImage.TYPE_INT_ARGB
		);
		final Graphics2D g2d = master.createGraphics();
		
		g2d.setPaint(baseColour);
		// A new `TYPE_INT_ARGB` image starts fully transparent, so filling from 1 to width-2
		// leaves a one-pixel transparent border; width 64 fills pixels 1 through 62.
		g2d.fillRect(1, 1, width - 2, width - 2);

		return master;
	}

	//-------------------------------------------------------------------------

	public static String key(final int who, final char letter)
	{
		// Builds a name from the class name, player and letter; `key(2, 'J')` gives
		// "CornerbasePieceSkin#2/J".
		return CornerbasePieceSkin.class.getSimpleName() + "#" + who + "/" + Character.toString(letter);
	}

	//-------------------------------------------------------------------------

}
