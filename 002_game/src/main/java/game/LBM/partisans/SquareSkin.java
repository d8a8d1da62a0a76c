package game.LBM.partisans;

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
 * Squares (used in Partisans) aren't circles or dots, so this skin
 * defines them. The contract is that we define a skin for each player.
 */
public class SquareSkin extends BasePieceSkin
{
	/**
	 * The array is indexed by player, and entry 0 is never drawn.
	 */
	private final Color[] COLOURS;
	
	/**
	 * @param COLOURS the colours, indexed by player.
	 */
	public SquareSkin(final Color[] COLOURS)
	{
		this.COLOURS = COLOURS;			// Doesn't matter that this is a reference
	}

	/**
	 * Create a skin to suit the specified topology and available window size.
	 * 
	 * @param resolver the topology for which we are creating figures.
	 * @param width of centre-centre adjacent figures.
	 * @param height of centre-centre adjacent figures.
	 * @param imageSets a structure within which we need update/add details.
	 * @param numPlayers in this game.
	 * @param flags for how the rendering is to proceed.
	 * @return the width supplied.
	 */
	@Override
	public int createGraphics(
			final Topology resolver,
			final int width,
			final int height,
			Map<String, ImageSet> imageSets,
			int numPlayers,
			EnumSet<DisplayFlag> flags)
	{
		BufferedImage imgSquare;
		ImageSet imgSetA;

		// One square image per player, sized to the width, centred on the cell
		for (int who = 1; who < COLOURS.length; who++)
		{
			imgSquare = squareImage(width, COLOURS[who]);			
			// A negative offset of half the image size centres the square on the cell point; 16 is
			// passed through to ImageSet as given.
			imgSetA = new ImageSet	(-imgSquare.getWidth() /2 , -imgSquare.getHeight() / 2, 16, imgSquare);
			imageSets.put(key(who), imgSetA);	
		}
		return width;
	}

	public static String key(int who)
	{
		// The key is the class name plus the player, for example "SquareSkin#1"; drawables() must
		// build the same string.
		return SquareSkin.class.getSimpleName() + "#" + who;
	}

	private static BufferedImage squareImage(final int width,final Color baseColour)
	{		
		int sz_master = width;
		BufferedImage img_master = new BufferedImage(sz_master, sz_master, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d_master = img_master.createGraphics();
		
		g2d_master.setPaint(baseColour);
		// The square fills the whole image with a raised 3D edge.
		g2d_master.fill3DRect(0, 0, width, width, true);
		
		return img_master;
	}	
}
