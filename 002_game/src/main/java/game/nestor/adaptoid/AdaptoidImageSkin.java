/*
 * Cuts piece pictures out of one sprite sheet and stores a centred image for each of two players
 * and each legs/pincers combination in the shared image-set map. For each player, every
 * ARRANGEMENTS row picks a 500x500 tile by column and row. The tile is copied to ARGB, its black
 * background is passed to avoidFill, and it is rotated a twelfth of a turn and padded to the
 * enlarged cell size. Player 2's tiles come from a block OFF_C pixels lower and get two outline
 * passes.
 */
package game.nestor.adaptoid;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

//
// Provides image-based piece graphics for the game.
//
public class AdaptoidImageSkin extends BasePieceSkin {
	/**
	 * Column indexes into each ARRANGEMENTS row.
	 */
	private static final int LEG_CT_IDX = 0;
	private static final int ARM_CT_IDX = 1;
	private static final int TILE_X = 2;
	private static final int TILE_Y = 3;
	// { legs, pincers, tile column, tile row }
	private static final int[][] ARRANGEMENTS = new int[][] {
		{ 0, 0, 0, 0 },
		{ 0, 1, 0, 1 },
		{ 0, 2, 1, 1 },
		{ 0, 3, 2, 1 },
		{ 0, 4, 3, 1 },
		{ 0, 5, 4, 1 },
		{ 0, 6, 5, 1 },
		{ 1, 0, 1, 0 },
		{ 1, 1, 6, 1 },
		{ 1, 2, 0, 2 },
		{ 1, 3, 1, 2 },
		{ 1, 4, 2, 2 },
		{ 1, 5, 3, 2 },
		{ 2, 0, 2, 0 },
		{ 2, 1, 4, 2 },
		{ 2, 2, 5, 2 },
		{ 2, 3, 6, 2 },
		{ 2, 4, 0, 3 },
		{ 3, 0, 3, 0 },
		{ 3, 1, 1, 3 },
		{ 3, 2, 2, 3 },
		{ 3, 3, 3, 3 },
		{ 4, 0, 4, 0 },
		{ 4, 1, 4, 3 },
		{ 4, 2, 5, 3 },
		{ 5, 0, 5, 0 },
		{ 5, 1, 6, 3 },
		{ 6, 0, 6, 0},
	};
	
	// Main tiles are 500x500 in a grid offset by 567
	private static final int SUB_W = 500;
	private static final int SUB_H = 500;
	/**
	 * Tile origin is SUB_X + OFF_X * column and topY + SUB_Y + OFF_Y * row, e.g. column 2, row 1
	 * for player 1 gives (1167, 600), and for player 2 the y becomes 2867.
	 */
	private static final int SUB_X = 33;
	private static final int SUB_Y = 33;
	private static final int OFF_X = 567;
	private static final int OFF_Y = 567;
	private static final int OFF_C = 2267;

	@Override
	public int createGraphics(Topology topology, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> displayFlags) {
		// Scale up to 8/5 of the cell size
		width = width * 8 / 5;
		// With a width of 50 this gives 80; integer division truncates.
		height = height * 8 / 5;

		// Checked after scaling, so a cell width of 1 still scales to 1 and returns here with the
		// map untouched.
		if (width <= 1 || height <= 1) {
            return 1;
        }

		try {
			Class<?> clazz = getClass();
			URL url = ResourceUtilities.locateResource(clazz, "adaptoids28.gif");
			BufferedImage image = ImageProcessing.awaitLoad(ImageIO.read(url));
			int topY = 0;
			for (int who = 1; who <= 2; ++who) {
				for (int[] arrangement : ARRANGEMENTS) {
					final String key = key(who, arrangement[LEG_CT_IDX], arrangement[ARM_CT_IDX]);
					BufferedImage source = image.getSubimage(SUB_X + OFF_X * arrangement[TILE_X], topY + SUB_Y + OFF_Y * arrangement[TILE_Y], SUB_W, SUB_H);
					BufferedImage tile = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
					// The copy into an ARGB image is needed so later steps can write alpha.
					tile.createGraphics().drawImage(source, 0, 0, null);
					// Runs before rotation and scaling, seeded at the top-left corner with black
					// and a colour whose alpha is zero.
					ImageProcessing.avoidFill(tile, 0, 0, Color.BLACK, new Color(0, 0, 0, 0));
					tile = ImageProcessing.rotate(tile, Math.PI / 6.0);
					tile = ImageProcessing.scaledImage(tile, width, height, ImageProcessing.Fit.TRANSPARENT_PAD);
					if (who == 2) {
						ImageProcessing.outline(tile, 0xff, 0x80, 0x80, 0xff);
						ImageProcessing.outline(tile, 0xff, 0xff, 0xff, 0xff);
					}
					// The negative half-size offset anchors the image at its centre.
					imageSets.put(key, new ImageSet(-tile.getWidth() / 2, -tile.getHeight() / 2, 16, tile));
				}
				topY += OFF_C;
			}
		}
		catch (Exception ex) {
			// A failure part-way leaves the map with only the images put so far, and the method
			// still returns the scaled width.
			ex.printStackTrace();
		}
		return width;
	}

	/**
	 * For example key(1, 2, 3) gives "AdaptoidImageSkin#1.l=2.p=3".
	 */
	public static String key(int who, int legs, int pincers) {
		return AdaptoidImageSkin.class.getSimpleName() + "#" + who + ".l=" + legs + ".p=" + pincers;
	}
}
