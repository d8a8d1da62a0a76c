/*
 * Paints a checkered image whose blocks each span three by three cells, then draws the cell grid
 * lines over it. prepare must run first because it sets the margins, offsets, spacing and sizes
 * that both drawing calls read.
 */
package game.misc.ttt10;

import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.RectangleBoard;
import world.board.skin.components.Grids;

//-----------------------------------------------------------------------------

/**
 * Rectangular board with checkered 3x3 sub-grids.
 */
public class SubgridBoard extends RectangleBoard
{
	//-------------------------------------------------------------------------

	@Override
	protected void drawBoard
	(
		final Graphics2D g2d, final Topology t, final int width, final int height, 
		final Color lo, final Color hi)
	{
		prepare(t, width, height);
		
		// Each checker block is three cells wide and three cells high, so the shading changes only
		// at sub-grid boundaries.
		final BufferedImage imgWood = Grids.checkeredBoard(marginX, marginY, sW, sH, 3,3, spacing*3, spacing*3);
	
		g2d.drawImage(imgWood, offsetX, offsetY, null);
	
		// Grid lines start at the offset plus the margin so they line up with the cells inside the
		// checkered image.
		Grids.rectangleGrid(g2d, width, height, offsetX+marginX, offsetY+marginY, cols, rows, spacing, spacing, null, lo, hi, false);
	}

}

//-----------------------------------------------------------------------------
