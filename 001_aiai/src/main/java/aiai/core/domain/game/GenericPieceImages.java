/*
 * Renders one image per player role into a caller-supplied map, keyed by the prefix, a "#" and the
 * role number counted from 1. Role colours come from AgentColour.forIndex; go stones are BallImage
 * balls and glyph pieces are font glyphs. Each ImageSet gets offsets of minus half the size, so it
 * is anchored at its centre.
 */
package aiai.core.domain.game;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.BallImage;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;

import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * Generic piece images.
 */
public final class GenericPieceImages {

	private GenericPieceImages() {
	  }
	public static void goStones(String prefix, int size, int nRole, Map<String,ImageSet> images) {
		// Roles run from 1 to nRole inclusive, so an nRole of 0 or less adds nothing; put replaces
		// any entry already stored under the same key.
		for (int i = 1; i <= nRole; i++) {
			goStone(prefix + "#" + i, size, i, images);
		}
	}
	public static void goStone(String key, int size, int i, 
			                   Map<String,ImageSet> images) {
		BufferedImage imgStone = new BallImage(size,
				AgentColour.forIndex(i).pieceColour);
		images.put(key, new ImageSet(-size / 2, -size / 2, 16, imgStone));
	
		// A second image, produced by ImageProcessing.shrimpify on the same stone with argument
		// 50, is stored under the same key with "x" appended.
		BufferedImage newImg = ImageProcessing.shrimpify(imgStone, 50); 
		images.put(key + "x", new ImageSet(-size / 2, -size / 2, 16, newImg));
	}

	public static void glyphPieces(String prefix, int size, int glyph,
			int nRole, Map<String, ImageSet> images) {
		for (int i = 1; i <= nRole; i++) {
			glyphPiece(prefix + "#" + i, size, glyph, i, images);
		}
	  }
	
	  public static void glyphPiece(String key, int size, int glyph, int i,
		                              Map<String, ImageSet> images) {
		AgentColour ac = AgentColour.forIndex(i);
		BufferedImage imgStone = FontUtilities.createPieceImage(glyph, 
			'-', 1.0, ac.lowlightColour, ac.pieceColour, size, size);
		images.put(key, new ImageSet(-size / 2, -size / 2, 16, imgStone));
	}
}
