/*
 * Draws a proposed move on the board. A step goes to the shared highlightMove; a jump becomes a
 * glowing curved path from the start cell through each landing, with a marker on the final landing
 * and an X over each captured piece. Every position goes through posAfterFlip, so the drawing
 * follows a flipped board.
 */
package game.croda;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.Shapes;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.AbstractGameDrawer;
import aiai.core.skin.DisplayFlag;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class CrodaGameDrawer extends AbstractGameDrawer {
	public CrodaGameDrawer(Game board, int widthInPixels, int heightInPixels,
			EnumSet<DisplayFlag> df) {
		super(board, widthInPixels, heightInPixels, df);
	}

	@Override
	protected void renderOneAction(Graphics2D g2d, Domain resolver,
			ActionInstance ai, boolean isflip) {
		// For a jump these are the start and the final landing; ForcedPass and other action types
		// draw nothing.
		int from = ai.fromCell(resolver);
		int to = ai.toCell(resolver);
		switch (ai.idx()) {
		case CrodaStep.IDX:
			highlightMove(g2d, ai.displayStyle(), from, to, isflip);
			break;
		case CrodaJump.IDX:
			CrodaJump jump = (CrodaJump) ai;
			int[] tos = jump.landings;
			List<Point> pts = new ArrayList<Point>();
			// first point is not landing. Need full from point.
			XYZ fpt = posAfterFlip(from, isflip);
			pts.add(new Point(fpt.x, fpt.y));
			for (int i = 0; i < tos.length; i++) {
				XYZ tpt = posAfterFlip(tos[i], isflip);
				pts.add(new Point(tpt.x, tpt.y));
			}
			// Sizes scale with cellSize: at 60 pixels the path radius is 30, the glow arguments
			// are 5 and 1, and the marker is 20 across.
			int r = cellSize / 2;
			Shape p = Shapes.pointsToCurvedPathSquare(pts, r);
			ImageProcessing.drawWithGlowingOutline(g2d, Colours.BLUE.getColour(), p, 3, cellSize / 12,
					Math.min(2, cellSize / 50));
			XYZ posn = posAfterFlip(tos[tos.length - 1], isflip);
			int sz = cellSize / 3;
			g2d.setColor(Color.ORANGE);
			g2d.fillOval(posn.x - sz / 2, posn.y - sz / 2, sz, sz);
			g2d.setColor(Color.BLACK);
			g2d.drawOval(posn.x - sz / 2, posn.y - sz / 2, sz, sz);
			// The X image is built once and centred on each captured cell by subtracting half its
			// width and height.
			BufferedImage x = FontUtilities.createShadowedText("X", 0.9,
					Color.RED, cellSize, cellSize);
			for (int cell : jump.captures) {
				XYZ capturePosn = posAfterFlip(cell, isflip);
				g2d.drawImage(x, capturePosn.x - x.getWidth() / 2,
						capturePosn.y - x.getHeight() / 2, null);
			}
			break;
		default:
			// ignore
		}

	}
}
