/*
 * Draws a raised square counter for each of players 1 and 2, as wide as the given width, and
 * stores each one, centred, in the shared image map under "SquareCounterSkin#1" or
 * "SquareCounterSkin#2". The game rebuilds these keys through the static key method when it lists
 * drawables.
 */
package game.LBM.emulsion;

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

/** Skin class that draws square counters for the two players. */
public class SquareCounterSkin extends BasePieceSkin
{

//===================
// Initialisation
//===================
	/** Create an empty SquareCounterSkin */
	public SquareCounterSkin()
	{
	}


//==========================
// Skin abstract overrides
//==========================
	@Override public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
			EnumSet<DisplayFlag> flags)
	{
		// Only indexes 1 and 2 of colours are read, and index 0 stays null.
		for(int who = 1; who <= 2; ++who)
		{
			BufferedImage imgSquare = squareImage(width, colours[who]);
			// Negative half-size offsets centre the square on the cell's anchor point.
			ImageSet imgSetA = new ImageSet(-(imgSquare.getWidth() / 2), -(imgSquare.getHeight() / 2), 16, imgSquare);
			
			imageSets.put(key(who), imgSetA);
		}
		// Returns the width passed in, which is also the side of each square.
		return width;
	}


//==================
// Static methods
//==================
	public static String key(int who)
	{
		return new StringBuilder(SquareCounterSkin.class.getSimpleName()).append("#").append(who).toString();
	}


//===================
// Internal methods
//===================
	private static BufferedImage squareImage(int width, Color baseColour)
	{
		// Create a 'master' image holding a raised square of the given colour
		int sz_master = width;
		BufferedImage img_master = new BufferedImage(sz_master, sz_master, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d_master = img_master.createGraphics();
		g2d_master.setPaint(baseColour);

		// With raised set to true, the border is drawn in brighter and darker shades of the
		// current colour, giving a bevelled look.
		g2d_master.fill3DRect(0, 0, width, width, true);

		return img_master;
	}


//=============
// Attributes
//=============
	private static final Color[] colours;
	static 
	{
		colours = new Color[3];
		// Player 1 gets ivory and player 2 outer space, but the game swaps these indexes when
		// drawing.
		colours[1] = Colours.IVORY.getColour();
		colours[2] = Colours.OUTER_SPACE.getColour();
	}
}
