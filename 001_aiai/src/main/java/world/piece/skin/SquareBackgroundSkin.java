/*
 * Creates two translucent square overlays sized to the smaller of width and height, red for the
 * FROM tile and green for the TO tile, and returns that square size.
 */
package world.piece.skin;

import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

/**
 * Used to highlight a square at max allowed size for the supplied tileSize
 *
 */
public class SquareBackgroundSkin extends BasePieceSkin {

	/**
	 * Each constant names one overlay, which key turns into a string such as
	 * "SquareBackgroundSkin#FROM".
	 */
	public static enum TileType{FROM,TO};

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
			EnumSet<DisplayFlag> flags) {
		int size = Math.min(width, height);
		// An alpha of 100 out of 255 leaves the overlay partly see-through.
		BufferedImage imgFrom = squareImage(size,new Color(255,   0,   0, 100));
		ImageSet imgSetFrom = new ImageSet(-size / 2, -size / 2, 16, imgFrom);
		imageSets.put(key(TileType.FROM), imgSetFrom);

		BufferedImage imgTo = squareImage(size,new Color(  0, 255,   0, 100));
		ImageSet imgSetTo = new ImageSet(-size / 2, -size / 2, 16, imgTo);
		imageSets.put(key(TileType.TO), imgSetTo);
		return size;
	}

	public static String key(TileType type) {
		return SquareBackgroundSkin.class.getSimpleName() + "#" + type.toString();
	}

	private static BufferedImage squareImage(int width, Color baseColour) {
		int sz_master = width;
		BufferedImage img_master = new BufferedImage(sz_master, sz_master, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d_master = img_master.createGraphics();

		g2d_master.setPaint(baseColour);
		// The fill is inset by one pixel, so a size 32 tile gets a 30 by 30 block with a
		// transparent one-pixel border.
		g2d_master.fillRect(1, 1, width - 2, width - 2);
		return img_master;
	}

}
