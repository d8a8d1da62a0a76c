/*
 * Draws the Spectrum board as a filled background with a square grid and labels, and places each
 * cell's centre on that grid. prepare derives spacing, centring offsets and a quarter-spacing
 * margin from the drawing size; each method that reads those fields calls it first, so they match
 * the current size.
 */
package game.st.spectrum;

import aiai.core.graphics.Colours;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.BaseBoardSkin;
import world.board.skin.components.Grids;
import world.board.skin.components.Labels;

/**
 * Advanced board that renders as a square grid, only for use with Spectrum (though could theoretically be used for other games).
 * Doesn't (currently) respect the topology supplied to it as a standard square board
 *
 */
public class SpectrumBoard extends BaseBoardSkin
{
	protected int spacing;
	protected int sW;
	protected int sH;
	protected int offsetX;
	protected int offsetY;
	protected int marginX;
	protected int marginY;
	
	protected void prepare(Topology t, int width, int height)
	{
		spacing = cellSize(t, width, height);
		// Grid extent plus half a cell: spacing 100 and 7 columns give 725, and the offsets centre
		// it, 37 each way in an 800 area.
		sW = spacing * cols + spacing/2;
		sH = spacing * rows + spacing/2;
		offsetX = (width - sW) >> 1;
		offsetY = (height - sH) >> 1;
		marginX = spacing / 4;
		marginY = spacing / 4;
	}
	
	@Override
	protected void drawBoard(final Graphics2D g2d, final Topology t, final int width, final int height,final Color lo, final Color hi)
	{
		//No board! Everything's just on a case
		g2d.setColor(Colours.GRAPHITE.getColour());
		// The whole area gets one colour; no cell shading is drawn.
		g2d.fillRect(0, 0, width, height);
	}

	@Override
	protected void drawGrid(final Graphics2D g2d, final Topology t, final int width, final int height,final Color lo, final Color hi)
	{
		prepare(t, width, height);
		Grids.rectangleGrid(g2d, width, height, offsetX + marginX, offsetY + marginY, cols, rows, spacing, spacing, null, lo, hi, false);
	}

	@Override
	protected void drawLabels(final Graphics2D g2d, final Topology t, final int width, final int height,final Color lo, final Color hi)
	{
		prepare(t, width, height);
		Labels.labelSquareGrid(g2d, spacing, spacing, cols, rows, 240, offsetX + marginX, offsetY + marginY, offsetX + marginX + cols * spacing, height-offsetY-marginY + spacing/2 + 5);
	}

	@Override
	protected void drawHandicaps(final Graphics2D g2d, final Topology t, final int width, final int height,final Color lo, final Color hi)
	{
		
	}

	@Override
	protected void drawSides(final Graphics2D g2d, final Topology t, final int width, final int height,final Color lo, final Color hi)
	{
		
		
	}

	@Override
	protected List<XYZ> createPositions(Topology t, int width, int height)
	{
		List<XYZ> positions = new ArrayList<>();
		prepare(t, width, height);
	
		// Cells run row by row from the bottom-left, each placed at its square's centre. Example
		// with spacing 100, 7 columns, an 800 by 800 area: cell 8 is column 1, row 1, x =
		// 37+25+100+50 = 212, y = 800-37-25-100-50-1 = 587.
		for(int c = 0; c < t.cellCount(); c++)
		{
			int i = c % cols;
			int j = c / cols;
			int x = offsetX + marginX + i * spacing + spacing/2;
			int y = height - offsetY - marginY - j * spacing - spacing/2 - 1;
		    positions.add(new XYZ(x, y));
		}
		
		return positions;
	}
	
}
