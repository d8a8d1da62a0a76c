/*
 * Lays out the hexagonal board's cell positions, appends four supply slots, and paints each
 * on-board cell as a green ring on white: an emerald disc with a smaller green-yellow disc over
 * it. Positions are read by cell id, so the ids past the board from Manalath.cellForColour land on
 * the appended slots. The picture is drawn offscreen and copied onto the board graphics at the
 * end.
 */
package game.dieter_stein.manalath;

import aiai.core.graphics.Colours;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

import world.board.skin.HexHexBoard;

/**
 * Draws the Manalath board with 4 extra supply indicators.
 */
public class ManalathBoard extends HexHexBoard
{
	@Override
	public List<XYZ> createPositions(Topology t, int width, int height)
	{
		List<XYZ> pos = super.createPositions(t, width, height);
		
		// Supply indicators: two at top-left for the first mover, two at bottom-right for the second
		pos.add(new XYZ(spacing, spacing));
		// The second slot sits 1.5 spacing below the first; e.g. spacing 40 gives (40, 40) and
		// (40, 100).
		pos.add(new XYZ(spacing, 5 * spacing / 2));
		
		pos.add(new XYZ(width - spacing, height - spacing));
		// This second bottom-right slot mirrors the top-left pair, 1.5 spacing above the first.
		pos.add(new XYZ(width - spacing, height - 5 * spacing / 2));
		
		return pos;
	}


	@Override
	public void drawBoard(Graphics2D g2dBoard, Topology t,
		int width, int height, Color lo, Color hi)
	{
		prepare(width, height);

		List<XYZ> pos = createPositions(t, width, height);

		// Draw onto an offscreen image first
		BufferedImage boardImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D)boardImage.getGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		g2d.setColor(Colours.WHITE.getColour());
		g2d.fillRect(0, 0, width, height);

		// E.g. dX 50 gives r1 30 and r2 25, leaving a 5-pixel emerald ring.
		final int r1 = dX * 6 / 10;
		final int r2 = dX * 5 / 10;

		g2d.setColor(Colours.EMERALD_GREEN.getColour());
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
		    	// Cells outside the hexagon are skipped, and pos is read by the id calcCellId
		    	// returns.
		    	if (t.onBoard(col, row))
		    	{
		        	int cell = t.calcCellId(col, row);
					XYZ p = pos.get(cell);

		            g2d.fillOval(p.x - r1, p.y - r1, 2 * r1, 2 * r1);
		        }
		    }
		}

		// Every outer disc is drawn before any inner one, so where neighbouring outer discs
		// overlap they cannot cover an inner disc drawn earlier.
		g2d.setColor(Colours.GREEN_YELLOW.getColour());
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
		    	if (t.onBoard(col, row))
		    	{
		        	int cell = t.calcCellId(col, row);
					XYZ p = pos.get(cell);

					g2d.fillOval(p.x - r2, p.y - r2, 2 * r2, 2 * r2);
		        }
		    }
		}

		// Copy the finished image onto the board
		g2dBoard.drawImage(boardImage, 0, 0, null);
	}
}
