/*
 * Turns a sequence of cell indices into a gold, glowing curved path image. The image is stored in
 * the drawer's image sets under the PATH key, and that entry is removed when there is no path to
 * show.
 */
package game.plusminus;

import aiai.core.domain.game.Game;
import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.Shapes;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.AbstractGameDrawer;
import aiai.core.skin.DisplayFlag;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class PlusMinusDrawer extends AbstractGameDrawer {

	static final String PATH = "path";

	public PlusMinusDrawer(Game game, int w, int h, EnumSet<DisplayFlag> flags) {
		super(game, w, h, flags);
	}

	public BufferedImage renderPath(int[] tos, boolean isFlip) {
		// A null array or one with fewer than two cells removes any previously stored path image
		// and returns null.
		if (tos == null || tos.length < 2) {
			imageSets.remove(PATH);
			return null;
		}

		List<Point> pts = new ArrayList<>();
		XYZ fpt = posAfterFlip(tos[0], isFlip);
		// Adding r, half the cell size, to each position's x and y gives the point the path runs
		// through for that cell.
		int r = cellSize/2;
		int minX = fpt.x+r;
		int minY = fpt.y+r;
		int maxX = fpt.x+r;
		int maxY = fpt.y+r;
		pts.add(new Point(fpt.x+r, fpt.y+r));
		for (int i=1; i<tos.length; ++i) {
			final XYZ tpt = posAfterFlip(tos[i], isFlip);
			pts.add(new Point(tpt.x+r, tpt.y+r));
			minX = Math.min(minX, tpt.x+r);
			minY = Math.min(minY, tpt.y+r);
			maxX = Math.max(maxX, tpt.x+r);
			maxY = Math.max(maxY, tpt.y+r);
		}
		Shape p = Shapes.pointsToCurvedPathSquare(pts, r);

		minX -= r; // radius of any exotic cap
		minY -= r; // radius of any exotic cap
		maxX += r;
		maxY += r;

		// The image runs from the origin to the largest point plus r. So points up to (300,200)
		// with r=20 give a 320 by 220 image.
		BufferedImage bi = new BufferedImage(maxX, maxY, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bi.createGraphics();
		ImageProcessing.drawWithGlowingOutline(bi.createGraphics(), Colours.GOLD.getColour(), p, 3, cellSize/12, Math.min(2, cellSize/50));
		g2d.dispose();

		// The offset is the negative of the first path point.
		add(PATH, new ImageSet(-fpt.x-r, -fpt.y-r, 16, bi));
		return bi;
	}
}
