/*
 * Builds the cache of Tix piece images for players 1 and 2 at full and compact size. Each
 * loadRotations call stores the loaded picture under the TIX_PIECE key and a copy turned by 45
 * degrees under the TIX_PIECE2 key. Each image also gets a shrunken copy under its key with "x"
 * appended.
 */
package game.TixFamily;

import aiai.core.graphics.FileImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class TixImageSkin extends BasePieceSkin
{

	static final String[] IMAGES = { "", "images/Tix_white.png", "images/Tix_black.png" };

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets,
			int numPlayers, EnumSet<DisplayFlag> flags)
	{
		final int spacing = Math.min(width, height);
		
		for (int who = 1; who < IMAGES.length; ++who)
		{	

			// Load all needed rotations of the image set, for 
			// each direction and each player 
			loadRotations(imageSets, spacing * 9 / 10, who, false);
			loadRotations(imageSets, spacing * 9 / 20, who, true);
		}
		return spacing;
	}

	private static void loadRotations(Map<String, ImageSet> imageSets, int size, int who, boolean isCompact)
	{
		final URL url = ResourceUtilities.locateResource(TixImageSkin.class, IMAGES[who]);
		final BufferedImage img = FileImage.loadLocalImage(size, size, url, false);
		
		String key = key(who, TixPiece.TIX_PIECE, isCompact);
		
		// The unrotated picture is anchored at minus half its size, so its centre falls on the
		// drawing position.
		imageSets.put(key, new ImageSet(-size / 2, -size / 2, 16, img));
		imageSets.put(key + "x", new ImageSet(-size / 2, -size / 2, 16, ImageProcessing.shrimpify(img, 50)));

		// paste image in bigger background so can rotate without degrading image
		final BufferedImage rotation = new BufferedImage(size * 3 / 2, size * 3/ 2, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2d = rotation.createGraphics();
		// Drawing at size / 4 centres the picture on the 1.5 × size canvas before it is turned.
		g2d.drawImage(img, size / 4, size / 4, null);
		
		// 45 deg rotation
		final BufferedImage out = ImageProcessing.rotate(rotation, Math.PI / 4);
		
		key = key(who, TixPiece.TIX_PIECE2, isCompact);
		// The anchor is taken from the rotated output's own width and height rather than from
		// size, because that output is larger than the picture.
		imageSets.put(key, new ImageSet(-out.getWidth() / 2, -out.getHeight() / 2, 16, out));
		imageSets.put(key + "x", new ImageSet(-out.getWidth() / 2, -out.getHeight() / 2, 16, ImageProcessing.shrimpify(out, 50)));


	}
	
	public static String key(int who, int value, boolean isCompact)
	{	
		// Builds keys the same way RegattaImageSkin.key does: the sign is dropped, the name comes
		// from pieceType, and compact images end in "/c".
		int piece = Math.abs(value);
		final String[] names = {"Tix", "Tixel", "Regatta"};
		return TixSkin.class.getSimpleName() + "#" + who + "/" + names[TixPiece.pieceType(piece)] + TixPiece.describeUnique(piece) + (isCompact ? "/c" : "");
	}

}
