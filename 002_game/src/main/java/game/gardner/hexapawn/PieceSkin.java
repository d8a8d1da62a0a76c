/*
 * Loads one pawn image per player, scales it to a cell size taken from the display size, and
 * registers a plain and an "x" image set under PieceSkin#idx keys. Hexapawn.drawables uses those
 * keys to draw each pawn.
 */
package game.gardner.hexapawn;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

/**
 * A {@link aiai.core.skin.Skin} of pawn images.
 */
public class PieceSkin extends BasePieceSkin
{
	/**
	 * Indexed by player number; index 0 is null and is skipped.
	 */
	static final String[] IMAGES = new String[] {
			null, "pawn_ivory200.png", "pawn_black200.png" };

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int createGraphics (
			Topology t,
			int width, int height,
			Map<String, ImageSet> imageSets,
			int numPlayers,
			EnumSet<DisplayFlag> flags)
	{
		int spacing = Math.min (width, height);

		for (int idx = 1; idx < IMAGES.length; idx++)
		{
			renderForHex (imageSets, spacing, idx);
		}

		return spacing;
	}

	private void renderForHex (
			Map<String, ImageSet> imageSets,
			int spacing,
			int idx)
	{
		// spacing / 2 is integer division. With spacing 100, cX is 50 and cY about 57.7, so the
		// image is scaled into 100 by 85, since (int) cY * 3 / 2 is 57 * 3 / 2 in ints.
		double cX = spacing / 2;
		double cY = spacing / Math.sqrt (3.0);
		
		try
		{
			URL url = ResourceUtilities.locateResource (getClass (), IMAGES[idx]);
			
			BufferedImage imgBitmap = ImageIO.read (url);

			BufferedImage img = ImageProcessing.scaledImage (
					imgBitmap, (int) cX * 2, (int) cY * 3 / 2,
					ImageProcessing.Fit.TRANSPARENT_PAD);
			
			// Negative half sizes centre the image on the cell.
			imageSets.put (key (idx), new ImageSet (
					-img.getWidth () / 2, -img.getHeight () / 2,
					16,
					img));

			imageSets.put (key (idx) + "x", new ImageSet (
					-img.getWidth () / 2, -img.getHeight () / 2,
					16,
					ImageProcessing.shrimpify (img, 100)));
		}
		catch (IOException e)
		{
			// After a failed read, that player's image sets are not registered.
			e.printStackTrace ();
			
			return;
		}
	}

	/**
	 * Get the root name of the skin.
	 * 
	 * @param idx player index
	 * @return the root name
	 */
	public static String key (int idx)
	{
		// For example, key(2) is "PieceSkin#2".
		return PieceSkin.class.getSimpleName () + "#" + idx;
	}
}
