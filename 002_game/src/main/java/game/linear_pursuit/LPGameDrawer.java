/*
 * Draws the game's actions, giving an LPDoubleMove a highlight that follows its full path while
 * other actions use the inherited rendering.
 */
package game.linear_pursuit;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.Shapes;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.AbstractGameDrawer;
import aiai.core.skin.DisplayFlag;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class LPGameDrawer extends AbstractGameDrawer {

	public LPGameDrawer(Game game, int w, int h, EnumSet<DisplayFlag> flags) {
		super(game, w, h, flags);
	}

	@Override
	protected void renderOneAction(Graphics2D g2d, Domain dom, ActionInstance ai, boolean isFlip) {
		if (!(ai instanceof LPDoubleMove)) {
			super.renderOneAction(g2d, dom, ai, isFlip);
			return;
		}
		int from = ai.fromCell(dom);
		int to = ai.toCell(dom);
		LPDoubleMove jump = (LPDoubleMove)ai;
		int[] tos = jump.cells;
		List<Point> pts = new ArrayList<Point>();
		XYZ fpt = posAfterFlip(from, isFlip);
		pts.add(new Point(fpt.x, fpt.y));
		// Only the intermediate cells are added here, since the first and last points come from
		// fromCell and toCell; a three-cell move gives three points.
		for (int i=1; i < tos.length-1; ++i) {
			XYZ tpt = posAfterFlip(tos[i], isFlip);
			pts.add(new Point(tpt.x, tpt.y));			
		}
		XYZ tpt = posAfterFlip(to, isFlip);
		pts.add(new Point(tpt.x, tpt.y));
		int r = cellSize/2;
		// Corners are rounded with half a cell as radius and the outline glows blue; its last
		// width argument is capped at 2, so cellSize 50 gives 1.
		Shape path = Shapes.pointsToCurvedPathSquare(pts,r);
		ImageProcessing.drawWithGlowingOutline(g2d, Colours.BLUE.getColour(), path, 3, cellSize/12, Math.min(2, cellSize/50));
		XYZ posn = posAfterFlip(to, isFlip);
		// A blue disc a third of a cell wide with a black rim marks the destination; cellSize 50
		// gives 16 pixels.
		int sz = cellSize / 3;
		g2d.setColor(Color.BLUE);
		g2d.fillOval(posn.x - sz / 2, posn.y - sz / 2, sz, sz);
		g2d.setColor(Color.BLACK);
		g2d.drawOval(posn.x - sz / 2, posn.y - sz / 2, sz, sz);		
	}

}
