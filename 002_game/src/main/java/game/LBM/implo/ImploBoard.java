/*
 * Board skin for Implo, reusing GoBoard's layout fields. Each draw method calls prepare before
 * drawing, so the offsets, margins, spacing and counts it reads match the given size. The table is
 * a solid black image, the board a plain filled rectangle, and the grid black lines. The lo and hi
 * colours are ignored throughout.
 */
package game.LBM.implo;

import aiai.core.graphics.Colours;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.GoBoard;
import world.board.skin.components.Grids;

public class ImploBoard extends GoBoard
{
	private static final Color	BASE_COLOUR		= Colours.BLACK.getColour();
	/**
	 * Fixed board fill, used regardless of the lo and hi colours passed in.
	 */
	private static final Color	BOARD_COLOUR	= new Color(135, 116, 83);

	@Override
	public void drawBoard(final Graphics2D g2d, final Topology t, final int width, final int height,
			final Color lo, final Color hi)
	{
		prepare(t, width, height);
		g2d.setColor(BOARD_COLOUR);
		// Fills only the prepared board area at offsetX, offsetY, leaving the table colour around
		// it.
		g2d.fillRect(offsetX, offsetY, sW, sH);
	}

	@Override
	public void drawGrid(final Graphics2D g2d, final Topology t, final int width, final int height,
			final Color lo, final Color hi)
	{
		prepare(t, width, height);
		// Lines start inside the margin and span cols - 1 by rows - 1 intervals of one spacing
		// each, so the lines pass through the cell positions.
		Grids.rectangleGrid(g2d, width, height,
				offsetX + marginX, offsetY + marginY, cols - 1, rows - 1,
				spacing, spacing, null, Color.BLACK, Color.BLACK, false);
	}

	@Override
	public BufferedImage drawTable(final Topology t, final int width, final int height, final Color lo, final Color hi)
	{
		// A fresh ARGB image is filled completely with BASE_COLOUR; the graphics context is
		// disposed before the image is returned.
		final BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2d = bi.createGraphics();
		g2d.setColor(BASE_COLOUR);
		g2d.fillRect(0, 0, width, height);
		g2d.dispose();
		return bi;
	}
}
