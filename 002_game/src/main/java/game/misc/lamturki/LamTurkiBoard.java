/*
 * Draws a board as a black background crossed by lines joining each cell's centre to the centres
 * of its adjacent cells, then stamps each live cell's description on top as an embossed label.
 * calcPositions extends the inherited position list, drawBoard reads that list through posns to
 * draw the connecting lines, and drawInnerLabels reads it again to place labels. cellSize and
 * calcPositions both rely on the inherited cols, rows and cellSize values, and the label size is
 * tied to cellSize.
 */
package game.misc.lamturki;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

import world.board.skin.NewBoardSkin;

//-----------------------------------------------------------------------------

/**
 * Board for Lam Turki
 */
public class LamTurkiBoard extends NewBoardSkin
{

	/** Size scale factor for labels. */
	public final static int SIZE_SCALE_FACTOR = 300;

	//----------------------------------------------------------------------------

	@Override
	public void init(final Object resolver, final Object json)
	{
		super.init(resolver, json);
	}

	//-------------------------------------------------------------------------

	@Override
	protected void drawBoard(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo, final Color hi, final Object json)
	{
		// The whole image is cleared first so the lines are drawn on a uniform black ground.
		g2dBoard.setColor(Color.BLACK);
		g2dBoard.fillRect(0, 0, width, height);
		g2dBoard.setColor(new Color(73, 120, 132));

		final int numCells = t.cellCount();
		for (int cell = 0; cell < numCells; ++cell)
		{
			final XYZ cellPos = posns.get(cell);
			// Adjacency entries below zero are skipped, and so is any neighbour that has no stored
			// position, so only pairs with two known positions produce a line.
			for (int d = 0; d < t.adjacencies()[cell].length; ++d)
			{
				final int ncell = t.adjacencies()[cell][d];
				if (ncell >= 0)
				{
					final XYZ nPos = posns.get(ncell);
					if(nPos != null)
						g2dBoard.drawLine(cellPos.x, cellPos.y, nPos.x, nPos.y);
				}
			}
		}
	}

	//-------------------------------------------------------------------------

	@Override
	protected int cellSize(final Topology topology, final int width, final int height, final double angle)
	{
		// Any nonzero angle aborts layout with an exception rather than producing an unrotated
		// board.
		if (angle != 0){
			throw new UnsupportedOperationException("Rotated grids not supported yet");
		}

		// Two pixels are reserved before dividing, and the smaller axis spacing wins so cells stay
		// square: width 402 with 8 cols gives 50, height 302 with 6 rows gives 50, so the size is
		// 50.
		final int spacingX = (width - 2) / cols;
		final int spacingY = (height - 2) / rows;

		return Math.min(spacingX, spacingY);
	}

	@Override
	protected List<XYZ> calcPositions(Topology t, int dx, int dy, int width, int height, int realHeight, double angle)
	{
		List<XYZ> positions = super.calcPositions(t, dx, dy, width, height, realHeight, angle);

		// The grid is centred by splitting the leftover space evenly on each side.
		final int offsetX = (width - cellSize * cols) / 2;
		final int offsetY = (height - cellSize * rows) / 2;

		// The point sits 25 cells in from the offset plus half a cell, so with zero offsets and a
		// cellSize of 10 it lands at 255.
		final int x = offsetX + dx + (25 * cellSize) + (cellSize / 2);
		final int y = offsetY + dy + (25 * cellSize) + (cellSize / 2);

		posns.add(new XYZ(x, y));
		// The second point mirrors the first vertically against realHeight, so the two lie on the
		// same column at opposite heights.
		posns.add(new XYZ(x, realHeight - y));

		return positions;
	}

	@Override
	protected void drawInnerLabels(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo, final Color hi, final Object json)
	{
		// To try and make labels look a little nicer.
		g2dBoard.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g2dBoard.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		// Label images are requested at 300 times the cell size, for example 3000 pixels when
		// cellSize is 10.
		final int sz = cellSize * SIZE_SCALE_FACTOR;

		for (final int cell : t.liveCells())
		{
			final XYZ posn = posns.get(cell);
			final String label = t.cellToDescription(cell);

			final BufferedImage high = FontUtilities.createTextImage(label, 0.6, hi, sz, sz);
			// The front colour is the channel-wise integer midpoint of hi and lo, so hi
			// (200,200,200) and lo (100,100,100) give (150,150,150).
			final BufferedImage front = FontUtilities.createTextImage(label, 0.6, new Color((hi.getRed() + lo.getRed()) / 2, (hi.getGreen() + lo.getGreen()) / 2, (hi.getBlue() + lo.getBlue()) / 2), sz, sz);
			final BufferedImage low = FontUtilities.createTextImage(label, 0.6, lo, sz, sz);

			// The hi copy goes one pixel up-left and the lo copy one pixel down-right, and the
			// centred front copy is drawn last so it covers both and leaves thin light and dark
			// edges.
			g2dBoard.drawImage(high, posn.x - high.getWidth() / 2 - 1, posn.y - high.getHeight() / 2 - 1, null);
			g2dBoard.drawImage(low, posn.x - low.getWidth() / 2 + 1, posn.y - low.getHeight() / 2 + 1, null);
			g2dBoard.drawImage(front, posn.x - front.getWidth() / 2, posn.y - front.getHeight() / 2, null);
		}
	}
}


//-----------------------------------------------------------------------------
