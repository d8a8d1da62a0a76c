/*
 * Loads one image for each piece index from resources, then scales and cleans it and stores it
 * under key(index) for FrozenForest to look up.
 */
package game.nestor.frozen;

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

public class PieceSkin extends BasePieceSkin {

	/**
	 * The indices match FrozenForest's TREE 0, YUKI 1, MINA 2 and EATEN 3; the last reuses the
	 * first image.
	 */
	static final String[] IMAGES =  
		{ "board_spot.jpg",
		  "yuri.jpg",
		  "mina.jpg",
		  "board_spot.jpg"};

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
			EnumSet<DisplayFlag> flags) {

		int spacing = Math.min(width, height);
		for (int who = 0; who < IMAGES.length; who++) {
			// Indices 0 and 3 are scaled to half the cell size, and the two players to the full
			// size.
			int w = ((who != 0) && (who != 3)) ? width : width / 2;
			int h = ((who != 0) && (who != 3)) ? height : height / 2;
			try {
				URL url = ResourceUtilities.locateResource(getClass(), IMAGES[who]);
				BufferedImage imgBitmap = ImageIO.read(url);
				if (who == 3) {
					// Only index 3 has its dark pixels recoloured to grey 128,128,128, before
					// scaling.
					ImageProcessing.changeDarkPixels(imgBitmap, imgBitmap.getWidth(), imgBitmap.getHeight(),new int[] { 128, 128, 128, 255 });
				}
				imgBitmap = ImageProcessing.scaledImage(imgBitmap, w, h, ImageProcessing.Fit.TRANSPARENT_PAD);
				// Whitish pixels are made transparent after scaling, using the argument 10.
				ImageProcessing.makeWhiteishTransparent(imgBitmap, 10);
				ImageSet imgSetC = new ImageSet(-imgBitmap.getWidth() / 2, -imgBitmap.getHeight() / 2, 16, imgBitmap);
				imageSets.put(key(who), imgSetC);

			} catch (IOException e) {
				// A failed read is only printed, and that key is then missing from imageSets.
				e.printStackTrace();
			} 
		}
		// Returns the shorter side rather than the width.
		return spacing;

	}

	public static String key(final int who) {
		return PieceSkin.class.getSimpleName() + "#" + who;
	}

}
