/*
 * Loads the eight game images from class resources, scales them to the board's cell size and
 * registers each under a string key that AstralisGame.drawables refers to. Each int constant is an
 * index into PATHS, so key(YELLOW_SHIP) names "Yellow Ship 2.png".
 */
package game.leduc.astralis;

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

public final class AuthorSkins extends BasePieceSkin {

	/**
	 * Each value must stay equal to its image's position in PATHS.
	 */
	static final int BACKGROUND = 0;	
	static final int YELLOW_CONTROL = 1;
	static final int YELLOW_PLANET = 2;
	static final int YELLOW_SHIP = 3;
	static final int CYAN_CONTROL = 4;
	static final int CYAN_PLANET = 5;
	static final int CYAN_SHIP = 6;
	static final int CONTESTED_2 = 7;
	
	private static final String[] PATHS = new String[] {
			"Background.png",
			"Yellow Control.png",
			"Yellow Planet.png",
			"Yellow Ship 2.png",
			"Cyan Control.png",
			"Cyan Planet.png",
			"Cyan Ship 2.png",
			"Contested 5.png"
			};

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
		// Returns early when the cell size is too small to scale to.
		if(width <= 1 || height <= 1)
			return 1;

		Class<?> clz = getClass();
		
		for(int pid = 0; pid < PATHS.length; pid++) {
			String key = key(pid);
			// Images are 25% larger than the cell, e.g. a 40×40 cell gets a 50×50 image.
			double scale = 1.25;
			try {		
				String filename = PATHS[pid];
				URL url = ResourceUtilities.locateResource(clz, filename);
				BufferedImage imgBitmap = ImageIO.read(url);
				ImageProcessing.awaitLoad(imgBitmap);
				
				BufferedImage img = ImageProcessing.scaledImage(
					imgBitmap,
					(int)(scale * width),
					(int)(scale * height),
					ImageProcessing.Fit.TRANSPARENT_PAD
					);
				// The offsets centre the image on the cell; a second entry with suffix "x" holds
				// the shrimpify variant.
				imageSets.put(key, new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, img));
				imageSets.put(key+"x", new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, ImageProcessing.shrimpify(img, 100)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return width;
	}
	
	/**
	 * The class's canonical name plus the file name keeps these keys distinct from other skins'
	 * keys.
	 */
	public final static String key(int pid) {
		return AuthorSkins.class.getCanonicalName() + "/" + PATHS[pid];
	}

}
