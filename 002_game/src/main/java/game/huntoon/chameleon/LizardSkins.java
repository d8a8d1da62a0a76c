/*
 * Builds the piece images for players 1 and 2. For each it reads the lizard picture named in
 * PATHS, scales it to width by height with transparent padding, and stores it under key(who) with
 * an offset that centres it. A small copy is stored under the same key with "x" appended. If a
 * picture cannot be read its stack trace is printed and the other player is still processed.
 */
package game.huntoon.chameleon;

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

public final class LizardSkins extends BasePieceSkin {
	private static final String[] PATHS = {null,  //player 0
			"glizard200.png",  // player 1
			"rlizard200.png"}; // player 2
	public LizardSkins() { }
	@Override
	public int createGraphics(Topology t,int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
	 	// A cell this small gets no images; returns 1 at once.
	 	if (width <= 1 || height <= 1) { return 1 ;	}
	 	for(int who=1; who<=2; ++who) {
	 		String key = key(who);
	 		double scale = 1.00 ;
		 	try {
		 		String filename = PATHS[who] ;
		 		URL url = ResourceUtilities.locateResource(getClass(), filename);
		 		BufferedImage imgBitmap = ImageIO.read(url);
		 		ImageProcessing.awaitLoad(imgBitmap);
		 		BufferedImage img = ImageProcessing.scaledImage(
		 				imgBitmap, (int) (scale*width), (int) (scale*height),
		 				ImageProcessing.Fit.TRANSPARENT_PAD);
				imageSets.put(key, new ImageSet(-img.getWidth()/2, -img.getHeight()/2, 16, img)); 
				// Create mini piece.
				imageSets.put(key+"x",new ImageSet(-img.getWidth()/2, -img.getHeight()/2, 16, ImageProcessing.shrimpify(img,100))); 
			} catch (IOException e) { e.printStackTrace(); } }
		// Returns the width the images were scaled to.
		return width ; }
	public static final String key(int who) {
		// The key joins the class name and the file name, and it matches what
		// ChameleonGame.drawables passes for each player.
		return LizardSkins.class.getCanonicalName()+"/"+PATHS[who] ; }
}
