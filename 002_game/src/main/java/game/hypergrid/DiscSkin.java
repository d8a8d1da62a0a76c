/*
 * Creates a disc image for each colour in Hypergrid.PIECE_COLS plus a shrunk copy of it. Both are
 * stored in the shared image map, the disc under key(i) and the copy under key(i) with an "x"
 * appended.
 */
package game.hypergrid;

import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class DiscSkin extends BasePieceSkin {

	public int createGraphics(Topology top,int cellSize,int cellSize3d, Map<String, ImageSet> images, int nPlayers, EnumSet<DisplayFlag> flags) {
		// Discs take 80% of the smaller dimension: for cellSize 50 and cellSize3d 40 this gives
		// 40*8/10 = 32 pixels. Multiplying before dividing avoids losing integer precision.
		int cellSize2d = Math.min(cellSize, cellSize3d)*8/10;
		for (int i=0;i<Hypergrid.PIECE_COLS.length;i++) {
			BufferedImage imgDisc = new DiscImage(cellSize2d,Hypergrid.PIECE_COLS[i]);
			
			ImageSet imgSet = new ImageSet(-cellSize2d/2, -cellSize2d/2, 16, imgDisc);
			images.put(key(i), imgSet);			 
			
			// The shrunk copy reuses the full disc's offsets and its depth value.
			ImageSet shrimpSet = new ImageSet(-cellSize2d/2, -cellSize2d/2, 16, ImageProcessing.shrimpify(imgDisc, 50));
			images.put(key(i)+"x", shrimpSet);
		}
		return cellSize2d;
	}
	
	public static String key(int i) {
		return DiscSkin.class.getSimpleName()+"#"+i;
	}
}
