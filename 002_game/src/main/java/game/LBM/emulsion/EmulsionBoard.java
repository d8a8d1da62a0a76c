/*
 * Paints the board in three layers: a black table filling the whole image, a solid board rectangle
 * at the offsets and size computed by the inherited prepare step, and a rectangular grid inset by
 * the margins and drawn in the lo and hi colours.
 */
package game.LBM.emulsion;

import aiai.core.graphics.Colours;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.RectangleBoard;
import world.board.skin.components.Grids;

public class EmulsionBoard extends RectangleBoard
{

//===================
// BoardSkin methods
//===================
	@Override protected void drawBoard(Graphics2D g2d, Topology t, int width, int height, final Color lo, final Color hi)
	{
		// prepare must run first so that offsetX, offsetY, sW and sH match the current topology
		// and image size.
		prepare(t, width, height);
		g2d.setColor(BOARD_COLOUR);
		g2d.fillRect(offsetX, offsetY, sW, sH);
	}


	@Override protected void drawGrid(Graphics2D g2d, Topology t, int width, int height, final Color lo, final Color hi)
	{
		// Recomputes the layout here as well, so this call does not depend on drawBoard having run
		// first.
		prepare(t, width, height);
		// The grid origin is the board offset plus the margin, with the same spacing across and
		// down.
		Grids.rectangleGrid(g2d, width, height, (offsetX + marginX), (offsetY + marginY), cols, rows, spacing, spacing, null, lo, hi, false);
	}


	@Override protected BufferedImage drawTable(Topology t, int width, int height, final Color lo, final Color hi)
	{
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bi.createGraphics();

		g2d.setColor(BASE_COLOUR);
		g2d.fillRect(0, 0, width, height);
		// Disposing releases only the graphics context; the filled image is still returned.
		g2d.dispose();

		return bi;
	}


//=============
// Attributes
//=============
	private static final Color BASE_COLOUR = Colours.BLACK.getColour();
	private static final Color BOARD_COLOUR = new Color(0x87, 0x74, 0x53);
}
