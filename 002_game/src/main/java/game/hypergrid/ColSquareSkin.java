/*
 * Builds one translucent square image for each colour in Hypergrid.PIECE_COLS. Each image goes
 * into the shared image map under key(i), so drawing code can look tiles up by colour index.
 */
package game.hypergrid;

import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class ColSquareSkin extends BasePieceSkin {

	public int createGraphics(Topology top, int cellSize, int cellSize3d,Map<String, ImageSet> images, int nPlayers, EnumSet<DisplayFlag> flags) {
		int cellSize2d = Math.min(cellSize, cellSize3d);
		for (int i=0;i<Hypergrid.PIECE_COLS.length;i++) {
			BufferedImage img = new BufferedImage(cellSize, cellSize3d, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = img.createGraphics();
			Color col = Hypergrid.PIECE_COLS[i];
			// An alpha of 50 out of 255 keeps the tint faint, so whatever is drawn beneath stays
			// visible.
			g2d.setColor(new Color(col.getRed(),col.getGreen(),col.getBlue(),50));
			g2d.fillRect(0, 0, cellSize, cellSize3d);
			
			// The negative half-width and half-height offsets centre the square on the cell's
			// drawing point.
			ImageSet imgSet = new ImageSet(-cellSize/2, -cellSize3d/2, 15, img);
			images.put(key(i), imgSet);
		}
		// Returns the smaller cell dimension, although each image fills the full cellSize by
		// cellSize3d rectangle.
		return cellSize2d;
	}
	
	public static String key(int i) {
		return ColSquareSkin.class.getSimpleName()+"#"+i;
	}
}
