/*
 * Builds the round piece images for two players and eight animals from one sprite sheet and stores
 * each under key(who, animal). createGraphics loads the sheet once, cuts one strip per animal
 * using OFFSETS, then trims and scales it and draws it centred on the player's DiscImage.
 */
package game.trad.doushouqi;

import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

public class MergedImageSkin extends BasePieceSkin {

	/**
	 * Left x of each animal's strip in the sheet, indexed by animal 1 to 8. Index 1 keeps its
	 * default of 0, and index 0 is never read.
	 */
	private static final int[] OFFSETS;
	static {
		OFFSETS = new int[9];
		OFFSETS[0] = -1;
		OFFSETS[2] = 222;
		OFFSETS[3] = 432;
		OFFSETS[4] = 661;
		OFFSETS[5] = 904;
		OFFSETS[6] = 1136;
		OFFSETS[7] = 1343;
		OFFSETS[8] = 1574;
	}
	
	@Override
	public int createGraphics(Topology t, int w, int h, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
		if( w <= 1 || w <= 1 ) return 1;
		
		try {
			URL url = ResourceUtilities.locateResource(getClass(), "all.png");
			BufferedImage img = ImageProcessing.awaitLoad( ImageIO.read(url) );
			img = ImageProcessing.copyWithAlpha(img);
			ImageProcessing.makeTransparent(img);
			
			for (int who = 1; who <= 2; who++) {
				for (int animal = 1; animal <= 8; animal++) {
					// Larger animal numbers get larger discs. Animal 8 gives sqrt(1.0), so spacing
					// equals w. Animal 1 with w=100 gives sqrt(0.3875) ≈ 0.62, so spacing is 62.
					int spacing = (int) (w * Math.sqrt(0.3 + 0.7 * animal/8));

					String key = key(who, animal);
					int offx = OFFSETS[animal];
					// The last strip has no following offset, so it runs to the sheet's right edge
					// less one pixel.
					int tilew = animal == 8 ? img.getWidth()-OFFSETS[animal]-1 : OFFSETS[animal+1] - OFFSETS[animal];
					BufferedImage tile = img.getSubimage(offx, 0, tilew, img.getHeight());
					tile = ImageProcessing.trim(tile);
					// The animal fills 70% of the disc, so a rim in the player's disc colour stays
					// visible.
					tile = ImageProcessing.scaledImage(tile, spacing*7/10, spacing*7/10, ImageProcessing.Fit.TRANSPARENT_PAD);
					
					BufferedImage sub = new DiscImage(spacing, who);
					sub.createGraphics().drawImage(tile, (spacing-tile.getWidth())/2, (spacing-tile.getHeight())/2, null);
					// The negative half-size offsets put the image's centre on the cell point.
					imageSets.put(key, new ImageSet(-sub.getWidth()/2, -sub.getHeight()/2, 16, sub));
				}
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return w;
	}

	public static String key(int who, int animal) {
		return MergedImageSkin.class.getSimpleName() + "#" + who + "/" + animal;
	}

}
