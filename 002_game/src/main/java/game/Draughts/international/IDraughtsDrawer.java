/*
 * Renders the highlight for one international draughts action, choosing by the action's IDX. A
 * capture sequence gets a glowing path from its origin through every landing in order, an orange
 * dot on the final landing, and a red cross on each captured cell. A plain step uses the shared
 * move highlight from the base drawer.
 */
package game.Draughts.international;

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

public class IDraughtsDrawer extends AbstractGameDrawer
{

	public IDraughtsDrawer(Game game, int w, int h, EnumSet<DisplayFlag> flags)
	{
		super(game, w, h, flags);
	}

	@Override
	protected void renderOneAction(Graphics2D g2d, Domain dom, ActionInstance ai, boolean isFlip)
	{
		int from = ai.fromCell(dom);
		// For a jump, toCell is only the final landing, so from and to would miss the intermediate
		// landings. The jump case therefore reads landings directly.
		int to = ai.toCell(dom);

		// Cases match on the IDX constants, so an action with any other IDX gets no highlight.
		switch(ai.idx())
		{
		case IJump.IDX:
			IJump jump = (IJump)ai;
			final int[] tos = jump.landings;

			List<Point> pts = new ArrayList<Point>();

			XYZ fpt = posAfterFlip(from, isFlip);
			pts.add(new Point(fpt.x, fpt.y));

			for (int i = 0; i < tos.length; ++i)
			{
				XYZ tpt = posAfterFlip(tos[i], isFlip);
				pts.add(new Point(tpt.x, tpt.y));
			}
			final int radius = (cellSize/2);
			Shape outline = Shapes.pointsToCurvedPathSquare(pts, radius);
			// The outline width is cellSize/12 and the glow is capped at 2 pixels. For example,
			// with cellSize 60 the outline is 5 wide and the glow is min(2, 1) = 1.
			ImageProcessing.drawWithGlowingOutline(g2d, Colours.BLUE.getColour(), outline, 3, cellSize/12, Math.min(2,cellSize/50));

			XYZ posn = posAfterFlip(tos[tos.length-1], isFlip);
			// The dot's diameter is a third of a cell, centred on the last landing's position.
			int sz = (cellSize/3);
			g2d.setColor(Color.ORANGE);
			g2d.fillOval(posn.x - sz/2, posn.y - sz/2, sz, sz);
			g2d.setColor(Color.BLACK);
			g2d.drawOval(posn.x - sz/2, posn.y - sz/2, sz, sz);

			BufferedImage cross = FontUtilities.createShadowedText("X", 0.9, Color.RED, cellSize, cellSize);
			// Walks every set bit of the capture board, so each captured piece gets exactly one
			// cross whatever order it was taken in.
			for (int cell = jump.captures.nextSetBit(0); cell >= 0; cell = jump.captures.nextSetBit(cell+1) )
			{
				final XYZ capturePosn = posAfterFlip(cell, isFlip);
				g2d.drawImage(cross, capturePosn.x - cross.getWidth()/2, capturePosn.y - cross.getHeight()/2, null);
			}
			break;

		case IStep.IDX:
			highlightMove(g2d, ai.displayStyle(), from, to, isFlip);
			break;
		}
	}


}
