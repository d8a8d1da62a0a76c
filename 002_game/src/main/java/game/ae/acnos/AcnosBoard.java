/*
 * Draws a rectangular board with extra positions laid out on both sides of it. cellSize picks an
 * odd pixel spacing that fits the board plus extra columns and rows. prepare stores that spacing,
 * the board's pixel size, its centring offsets and its margins. createPositions appends the extra
 * positions after the board's own cells. It reads spacing, offsetY and marginY, so prepare must
 * have run for the current size first.
 */
package game.ae.acnos;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import world.board.skin.RectangleBoard;

public class AcnosBoard extends RectangleBoard
{
	@Override
	public int cellSize(Topology topo, final int fullW, final int fullH)
	{
		// Adds 1.5 cells to the second dimension and 5 cells to the first, leaving room for
		// margins and the side columns.
		final double rs = topo.dimensions()[1] + 1.5;
		final double cs = topo.dimensions()[0] + 5;
		
		final int mX = marginX(topo, fullW, fullH), mY = marginY(topo, fullW, fullH);
	    // Dividing by 2 and multiplying by 2 drops any odd part, and the +1 then makes the spacing
	    // odd. For example, 600 px over 13.5 cells gives 44, which becomes 45.
	    final int spacingX = ((int)((fullW - mX) / (cs + 0.5))) / 2 * 2 + 1, spacingY = ((int)((fullH - mY) / (rs + 0.5))) / 2 * 2 + 1;
	    return Math.min(spacingX, spacingY);
	}
	
	/**
	 * Prepare data for drawing
	 */
	@Override
	protected void prepare(Topology t, final int width, final int height)
	{
		spacing = cellSize(t, width, height);
		
		// Add some margins around the board
		sW = spacing * cols + spacing/2; 
		// Half a cell is shared between the two sides as a margin.
		sH = spacing * rows + spacing/2;
		
		// Centre the board
		offsetX = (width - sW) >>1;  offsetY = (height - sH)>>1;
		
		// Margins are a quarter cell; they are set after the offsets, which do not use them.
		marginX = spacing / 4; marginY = spacing / 4;
	}
	
	@Override
	protected void drawBoard(java.awt.Graphics2D g2d, Topology t, int w, int h, Color lo, Color hi)
	{		
		super.drawBoard(g2d, t, w, h, lo, hi);
		g2d.setColor(Color.BLACK);
		final List<XYZ> positions = createPositions(t, w, h);
		for (int p = t.cellCount(); p < positions.size(); p++)
		{
		}
	}
	
	/** Adds the two players' queue columns and the two off-board treasure spots after the board cells. */
	@Override
	protected List<XYZ> createPositions(Topology t, int w, int h)
	{		
		// Three columns of eight positions go at the left edge. Each column starts half a spacing
		// lower than the one before, so column 2 starts a full spacing below column 0.
		final List<XYZ> positions = super.createPositions(t, w, h);
		for (int col = 0; col < 3; col++)
			for (int row = 0; row < 8; row++)
			{
				final int x = col * spacing + spacing / 2;
				final int y = offsetY + marginY + row * spacing + 1 +  col * spacing / 2;
				positions.add(new XYZ(x, y));
			}
		for (int col = 0; col < 3; col++)
			for (int row = 0; row < 8; row++)
			{
				// The same three columns are mirrored at the right edge, starting three spacings
				// in from width w.
				final int x = w - 3 * spacing + col * spacing + spacing / 2;
				final int y = offsetY + marginY + row * spacing + 1 +  col * spacing / 2;
				positions.add(new XYZ(x, y));
			}
		// These two positions are centred horizontally, 19/4 of a spacing below and above the
		// centre. The lower one is added first.
		positions.add(new XYZ(w / 2, h / 2 + (spacing * 19) / 4));
		positions.add(new XYZ(w / 2, h / 2 - (spacing * 19) / 4));
		return positions;
	}
}
