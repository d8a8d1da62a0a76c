/*
 * Outlines the destination cells reachable from a selected cell while the game is in progress. For
 * each generated action that starts at that cell, it draws a glowing square on the destination
 * cell, adjusted for a flipped board.
 */
package game.xoliba;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.AbstractGameDrawer;
import aiai.core.skin.DisplayFlag;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.EnumSet;

public class XolibaGameDrawer extends AbstractGameDrawer {

	public XolibaGameDrawer(Game game, int w, int h,
			EnumSet<DisplayFlag> flags) {
		super(game, w, h, flags);
	}

	@Override
	public void highlightDestinations(Domain dom, Graphics2D g2d, int from, boolean isFlip) {
		try {
			if (dom.isTerminal())
				return;
			
			for (ActionInstance ai : dom.generateActions()) {
				// Several triangle moves can land on the same apex, and each one outlines that
				// square again.
				if (ai.fromCell(dom) == from) {
					int to = ai.toCell(dom);
					if (to >= 0)
					{
						XYZ posn = posAfterFlip(to, isFlip);
						// A thicker black glow is drawn first, then a thinner white glow on top,
						// on a square slightly smaller than the cell.
						int thickness = cellSize / 20;
						final int size = cellSize - thickness;
				        ImageProcessing.drawWithGlowingOutline(g2d, Colours.BLACK.getColour(),
				                                               new Rectangle2D.Double(posn.x - size / 2, posn.y - size / 2, size, size),
				                                               1, thickness + 4, 2);
				        ImageProcessing.drawWithGlowingOutline(g2d, Colours.WHITE.getColour(),
				                                               new Rectangle2D.Double(posn.x - size / 2, posn.y - size / 2, size, size),
				                                               1, thickness, 2);
					}
				}
			}
		} catch (Exception e) {
			// Failures while generating actions or drawing are printed and then ignored, so
			// painting continues.
			e.printStackTrace();
		}
	}	
	
}
