/*
 * Builds, for each player, a set of square counter images in that player's colour and stores them
 * under keys made from the class name, player number and optional variant. createGraphics makes
 * plain, lined and crossed variants plus a small borderless one, all through squareImage. It
 * returns the width it was given.
 */
package game.nestor.abstrakto;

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

// Square counters per player, plain or marked with a line or a cross
public class AbstraktoCounterSkin extends BasePieceSkin
{
	/**
	 * Colour per player; index 0 is never drawn because the loop starts at player 1.
	 */
	private final Color[] COLOURS;
	
	/**
	 * Constructor
	 * @param col colour per player, indexed by player number
	 */
	public AbstraktoCounterSkin(Color[] col)
	{
		COLOURS = col;
	}
	
	@Override
	public int createGraphics(Topology t, int width, int height, Map<String,ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> hide)
	{
		for (int who = 1; who < COLOURS.length; ++who)
		{
			// full size square
			BufferedImage imgSquare = squareImage(width * 2, COLOURS[who], true);
			imageSets.put(key(who), new ImageSet(-width / 2, -height / 2,  16, imgSquare));
			
			// small square without border
			BufferedImage imgSmallSquare = squareImage(width, COLOURS[who], false);
			// The small square is width-sized, has no border, and goes through shrimpify before
			// being stored under the key with an x suffix.
			imageSets.put(key(who) + "x", new ImageSet(-width / 2, -height / 2, 16, ImageProcessing.shrimpify(imgSmallSquare, 100)));
			
			// plain square
			BufferedImage imgSolid = squareImage(width * 2, COLOURS[who], true);
			// The same bordered square as key(who), drawn again and stored under variant 0.
			imageSets.put(key(who,0), new ImageSet(-width / 2, -height / 2,  16, imgSolid));
			
			// square with a vertical line through the middle
			BufferedImage imgLine = squareImage(width * 2, COLOURS[who], true);
			Graphics2D g2dL = imgLine.createGraphics();
			g2dL.setColor(Color.BLACK);
			// A 2-pixel-wide outline running the full height and centred on x = width forms the
			// vertical line; for width 20 it spans x 19 to 21.
			g2dL.drawRect(width - 1, 0, 2, 2 * width);
			imageSets.put(key(who,1), new ImageSet(-width / 2, -height / 2,  16, imgLine));
			
			// square with a cross through the middle
			BufferedImage imgX = squareImage(width * 2, COLOURS[who], true);
			Graphics2D g2dX = imgX.createGraphics();
			g2dX.setColor(Color.BLACK);
			g2dX.drawRect(width - 1, 0, 2, 2 * width);
			// The same outline turned sideways adds the horizontal bar of the cross.
			g2dX.drawRect(0, width - 1, 2 * width, 2);
			imageSets.put(key(who,2), new ImageSet(-width / 2, -height / 2,  16, imgX));
		}
		
		return width;
	}
	
	public static String key(int who) { return AbstraktoCounterSkin.class.getSimpleName() + "#" + who; }
	/**
	 * Variant keys look like AbstraktoCounterSkin#1/2 for player 1's cross.
	 */
	public static String key(int who, int type) { return AbstraktoCounterSkin.class.getSimpleName() + "#" + who + "/" + type; }
	
	private static BufferedImage squareImage(int width, Color baseColour, boolean hasBorder)
	{
		int size = width;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = img.createGraphics();
		g2d.setPaint(baseColour);
		g2d.fillRect(0, 0, width, width);
		// Only the border is white; without it the square is a single fill of baseColour.
		if (hasBorder)
		{
			g2d.setPaint(Color.WHITE);
			g2d.drawRect(0, 0, width, width);
		}
		
		return img;
	}
}
