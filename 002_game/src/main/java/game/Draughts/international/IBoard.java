/*
 * Draws the board background by reusing the chessboard skin and changing its labelling: each
 * playable square gets its number centred on it, and no border labels are drawn.
 */
package game.Draughts.international;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import world.board.skin.ChessBoard;

public class IBoard extends ChessBoard {

	protected void drawInnerLabels(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
	{
		g2dBoard.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g2dBoard.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		// The font is sized so a four-character sample fits inside one cell, which leaves room for
		// any square number.
		final Font font = FontUtilities.bestFontForLinearText("WW99", cellSize, cellSize);
		for (int cell : t.liveCells())
		{
			final XYZ posn = posns.get(cell);
			if (null == posn)
				continue;
			
			int[] coords = t.getCell(cell).gridPos;
			// Only cells whose grid x and y have equal parity are numbered. These are the same
			// squares that init fills with pieces and that cellName counts.
			if ((coords[0] & 1) != (coords[1] & 1))
				continue;
			
			String label = InternationalDraughtsGame.cellName(t, cell);
			BufferedImage front = FontUtilities.createTextImage(label, font, hi);
			g2dBoard.drawImage(front, posn.x - front.getWidth()/2, posn.y - front.getHeight()/2, null);			
		}
	}
	
	/**
	 * Left empty, so nothing is drawn around the edge of the board.
	 */
	protected void drawLabels(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi)
	{}

}
