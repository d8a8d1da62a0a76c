/*
 * Draws Chomp pieces as chocolate squares with a one-pixel black border. createGraphics stores the
 * full-size image under key() and a variant passed through shrimpify with 50 under key() plus "x".
 * Chomp.drawables finds these images through key().
 */
package game.misc.chomp;

import aiai.core.graphics.Colours;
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

public class PieceSkin extends BasePieceSkin
{	
	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
	{
		BufferedImage imgSquare = squareImage(width, Colours.CHOCOLATE.getColour());
		// The negative half-size offsets centre the image on the cell position.
		ImageSet is = new ImageSet(-width/2, -height/2, 16, imgSquare);
		imageSets.put(key(), is);
		
		is = new ImageSet(-width/2, -height/2, 16, ImageProcessing.shrimpify(imgSquare, 50));
		imageSets.put(key() + "x", is);		
		
		return width;
	}
	
	public static String key()
	{
		return PieceSkin.class.getSimpleName();
	}

	/** Creates an image of a square */
	private static BufferedImage squareImage(int width, Color baseColour)
	{
		int sz = width;
		// create in ARGB format for transparency
		BufferedImage img = new BufferedImage(sz, sz, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = img.createGraphics();

		// fill in the border
		g2d.setPaint(Colours.BLACK.getColour());
		g2d.fillRect(0, 0, sz, sz);

		// fill in the main part
		g2d.setPaint(baseColour);
		// Filling one pixel in from each edge leaves the earlier black fill showing as the border.
		g2d.fillRect(1, 1, sz-2, sz-2);

		return img;
	}
}
