/*
 * Builds the cache of Regatta piece images for players 1 and 2. Each player's picture is loaded at
 * full size (nine tenths of the cell) and compact size (nine twentieths), both plain and mirrored.
 * Eight rotations of each are stored in 45 degree steps. Each rotation is filed under key() for a
 * piece code that starts at REGATTA_PIECE_R, or REGATTA_PIECE_L when mirrored, and moves on by
 * TixPiece.rotateRight each step. A shrunken copy is stored under key + "x".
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

public class RegattaImageSkin extends BasePieceSkin
{
	static final String[] IMAGES = { "", "images/Regatta_white.png", "images/Regatta_black.png" };

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets,
			int numPlayers, EnumSet<DisplayFlag> flags)
	{
		final int spacing = Math.min(width, height);
		for (int who = 1; who <= 2; ++who)
		{	

			// Load all needed rotations of the image set, for 
			// each direction and each player 
			loadRotations(imageSets, spacing * 9 / 10, who, IMAGES[who], true, false);
			loadRotations(imageSets, spacing * 9 / 20, who, IMAGES[who], true, true);
			loadRotations(imageSets, spacing * 9 / 10, who, IMAGES[who], false, false);
			loadRotations(imageSets, spacing * 9 / 20, who, IMAGES[who], false, true);
		}
		return spacing;
	}

	private static void loadRotations(Map<String, ImageSet> imageSets, int size, int who, String fileName, boolean isFlip,
			boolean isCompact)
	{
		final URL url = ResourceUtilities.locateResource(RegattaImageSkin.class, IMAGES[who]);
		BufferedImage img = FileImage.loadLocalImage(size, size, url, false);
		if (isFlip)
			img = ImageProcessing.mirrorH(img);
		
		int piece = isFlip ? TixPiece.REGATTA_PIECE_L : TixPiece.REGATTA_PIECE_R;
		for (int rot = 0; rot < 8; rot++)
		{
			// rot 0 gives -90 degrees, rot 2 gives 0 and rot 7 gives 135 degrees.
			final double angle = (Math.PI* rot)/4 - (Math.PI/2);
			final String key = key(who, piece, isCompact);
			// When TixPiece.isActive is false for the piece, the image is rotated at its own size
			// and anchored at half of size.
			if (!TixPiece.isActive(piece))
			{
				final BufferedImage out = ImageProcessing.rotate(img, angle);
				imageSets.put(key, new ImageSet(-size / 2, -size / 2, 16, out));
				imageSets.put(key + "x", new ImageSet(-size / 2, -size / 2, 16,
						ImageProcessing.shrimpify(out, 50)));

			}
			else
			{
				// paste the image into a larger canvas so the rotation isn't clipped
				final BufferedImage rotation = new BufferedImage(size * 3 / 2, size * 3/ 2, BufferedImage.TYPE_INT_ARGB);
				final Graphics2D g2d = rotation.createGraphics();
				// Drawing at size / 4 centres the picture on the 1.5 × size canvas; the anchor
				// below then uses half of the rotated output's own width and height.
				g2d.drawImage(img, size / 4, size / 4, null);

				final BufferedImage out = ImageProcessing.rotate(rotation, angle);
				imageSets.put(key, new ImageSet(-out.getWidth() / 2, -out.getHeight() / 2, 16, out));
				imageSets.put(key + "x", new ImageSet(-out.getWidth() / 2, -out.getHeight() / 2, 16,
						ImageProcessing.shrimpify(out, 50)));
			}
			// The piece code moves on only after its image is stored, so each code stays paired
			// with its angle.
			piece = TixPiece.rotateRight(piece);
		}


	}
	
	public static String key(int who, int value, boolean isCompact)
	{	
		// The sign is dropped, so a value and its negation share one key; names is indexed by
		// TixPiece.pieceType, and compact images get "/c". The prefix is TixSkin's class name, the
		// same scheme TixImageSkin.key uses.
		int piece = Math.abs(value);
		final String[] names = {"Tix", "Tixel", "Regatta"};
		return TixSkin.class.getSimpleName() + "#" + who + "/" + names[TixPiece.pieceType(piece)] + TixPiece.describeUnique(piece) + (isCompact ? "/c" : "");
	}

}
