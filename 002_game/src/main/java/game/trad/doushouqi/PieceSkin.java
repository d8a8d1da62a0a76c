/*
 * Loads the den, trap and water images, scales each to a square cell and registers it under
 * key(index). createGraphics uses the smaller of width and height as the cell size, renders
 * indices 1 to 3 in turn and returns that size.
 */
package game.trad.doushouqi;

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

	static final int DEN = 1;
	static final int TRAP = 2;
	static final int WATER = 3;

	/**
	 * Indexed by the DEN, TRAP and WATER constants. Slot 0 stays null, which is why the loop in
	 * createGraphics starts at 1.
	 */
	static final String[] IMAGES;
	static {
		IMAGES = new String[4];

		IMAGES[DEN] = "den.png";
		IMAGES[TRAP] = "trap.png";
		IMAGES[WATER] = "water.png";
	}
	
	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
		final int spacing = Math.min(width, height);

		for (int idx = 1; idx < IMAGES.length; idx++) {
			render(imageSets, spacing, idx);
		}
		return spacing;
	}

	private void render(Map<String, ImageSet> imageSets, final int spacing, int power) {
		
		// Each image is read in its own try, so an IOException only leaves that key out of
		// imageSets while the other images still load.
		try {
			URL url = ResourceUtilities.locateResource(getClass(), IMAGES[power]);
			BufferedImage imgBitmap = ImageIO.read(url);
			BufferedImage img = ImageProcessing.scaledImage(imgBitmap, spacing, spacing, ImageProcessing.Fit.TRANSPARENT_PAD);
			img = ImageProcessing.shrimpify(img, 50);
			
			imageSets.put(key(power), new ImageSet(-img.getWidth()/2, -img.getHeight()/2, 16, img));
		} catch( IOException e ) {
			e.printStackTrace();
		}
	}

	public static String key(int power) {
		return PieceSkin.class.getSimpleName() + "/" + power;
	}

}
