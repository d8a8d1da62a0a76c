/*
 * Builds the tixel images for owners 1 and 2 into the shared graphics map. Each owner's picture is
 * loaded at 9/10 of the smaller of cell and border size and, as the compact set, at 9/20, then
 * stored in eight rotations. loadRotations steps the piece code with TixPiece.rotateRight
 * alongside the angle, so each rotation is stored under its own key from key(). Each rotation also
 * gets an entry with "x" appended that holds a copy shrimpified at 50.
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

/**
 ** Skin used for drawing Tixels
 */

public class TixelImageSkin extends BasePieceSkin
{
	static final String[] IMAGES = {"", "images/Tixel_white.png", "images/Tixel_black.png"};
	
	//-------------------------------------------------------------------------

	@Override
	public int createGraphics
	(
		Topology topology, int cellSize,
		int borderSize, Map<String,ImageSet> graphics, int playerCount, EnumSet<DisplayFlag> data
	)
	{
		// With cellSize 40 and borderSize 30, dim is 30, which gives images of 27 and 13 pixels.
		int dim = Math.min(cellSize, borderSize);

		for (int i = 1; i <= 2; i++) {
			loadRotations(graphics, 9*dim/10, i, false);
			loadRotations(graphics, 9*dim/20, i, true);
		}
			
		return dim;
	}
	
	//-----------------------------------------------------------------------------------------
	
	private static void loadRotations(Map<String,ImageSet> g, int size, int owner, boolean compactable)
	{
		URL url = ResourceUtilities.locateResource(TixelImageSkin.class, IMAGES[owner]);
		BufferedImage bi = FileImage.loadLocalImage(size, size, url, false);
		
		int piece = TixPiece.TIXEL_PIECE;
		
		for (int i = 0; i < 8; i++) {
			
			// Angles go in 45 degree steps starting at -90 degrees: i 0 gives -π/2 and i 2 gives
			// 0.
			double angle = Math.PI*i/4 - Math.PI/2;
			
			String key = key(owner, piece, compactable);
			
			if (TixPiece.isActive(piece)) {
				// For active pieces the image is first centred on a canvas 1.5 times its size,
				// with a margin of a quarter size on each side, and only then rotated.
				BufferedImage bi2 = new BufferedImage(3*size/2, 3*size/2, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2d = bi2.createGraphics();
				
				g2d.drawImage(bi, size/4, size/4, null);
				bi2 = ImageProcessing.rotate(bi2, angle);
				g.put(key, new ImageSet(-bi2.getWidth()/2, -bi2.getHeight()/2, 16, bi2));
				g.put(key + "x", new ImageSet(-bi2.getWidth()/2, -bi2.getHeight()/2,
												16, ImageProcessing.shrimpify(bi2, 50)));
			}
			else {
				BufferedImage bi2 = ImageProcessing.rotate(bi, angle);
				g.put(key, new ImageSet(-size/2, -size/2, 16, bi2));
				g.put(key + "x", new ImageSet(-bi2.getWidth()/2, -bi2.getHeight()/2,
												16, ImageProcessing.shrimpify(bi2, 50)));

			}

			// Moves the piece code on so that the next angle is stored under the next
			// orientation's key.
			piece = TixPiece.rotateRight(piece);
		}
	}

	//-------------------------------------------------------------------------

	public static String key(int owner, int piece, boolean compactable)
	{
		// The sign is dropped, so a negative piece code maps to the same key as its positive form.
		piece = Math.abs(piece);
		String[] typeNames = {"Tix", "Tixel", "Regatta"};
		return TixSkin.class.getSimpleName() + "#" + owner + "/" + typeNames[TixPiece.pieceType(piece)] +
						TixPiece.describeUnique(piece) + (compactable ? "/c" : "");
	}
}
