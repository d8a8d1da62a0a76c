/*
 * Loads each player's piece image, scales it to fit a hex cell sized from the smaller cell
 * dimension, and stores a normal and a shrimpified ImageSet per player in the shared map under
 * key(player) and key(player)+"x".
 */
package game.dtroyka.breakthrough;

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
	 * The index is the player number; entry 0 is null and is skipped because the loop in
	 * createGraphics starts at 1.
	 */
	static final String[] IMAGES = new String[] {
			null,
			"pawn_ivory200.png",
			"pawn_black200.png"
	};
	

	@Override
	public int createGraphics(Topology topology, int dX, int dY, Map<String, ImageSet> sets, int startingPlayer,
			EnumSet<DisplayFlag> displayFlags) {
		
		int size = Math.min(dX, dY );
		
		for (int i=1;i<IMAGES.length;i++) {
			renderForHex(sets, size, i);
		}
		return size;
	}


	private void renderForHex(Map<String, ImageSet> sets, int size, int i) {
		double cX = (double)size/2;
		// The width is cX*2, which is size rounded down to even. For the height, the cast runs
		// before the arithmetic: size 60 gives cY 34.64, truncated to 34, so the image is 60 by
		// 51.
		double cY = (double) size / Math.sqrt(3);
		
		try {
			URL url = ResourceUtilities.locateResource(getClass(), IMAGES[i]);
			
			BufferedImage imgBitmap = ImageIO.read(url);
			BufferedImage img = ImageProcessing.scaledImage(imgBitmap, (int)cX*2, (int)cY*3/2, ImageProcessing.Fit.TRANSPARENT_PAD);
			sets.put( key(i), new ImageSet( -img.getWidth()/2, -img.getHeight()/2, 16, img));
			BufferedImage img2 = ImageProcessing.shrimpify(img, 100);
			sets.put( key(i)+"x", new ImageSet( -img.getWidth()/2, -img.getHeight()/2, 16, img2));
			
		} catch (IOException e) {
			// If the image fails to load, neither key is added for that player.
			e.printStackTrace();
		}
	}
	
	public static String key(int player) {
		return PieceSkin.class.getSimpleName()+"#"+player;
	}
}
