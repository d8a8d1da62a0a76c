/*
 * Draws a hex-hex board in which each live cell is shown as a small disc and each link between
 * neighbours is shown as a short groove. Pixel positions are built by createPositions and read by
 * the draw methods through posns, which are indexed by cell. Every draw method calls prepare first
 * so that spacing, offsets and grid size match the current canvas size.
 */
package game.eaea.star;

import aiai.core.graphics.Colours;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.HexHexBoard;

public class StarBoard extends HexHexBoard
{
	@Override
    public void drawBoard(
            final Graphics2D g2dBoard,
            final Topology t,
            final int width,
            final int height,
            final Color lo,
            final Color hi)
	{
		prepare(width, height);

		for (int cell : t.liveCells())
		{
			final XYZ pos = posns.get(cell);

			// Cells with at most four neighbours are tinted maroon and the rest graphite, the same
			// test the game uses to mark its edge cells.
			g2dBoard.setColor(
			        t.neighbours()[cell].length <= 4
                            ? Colours.MAROON.getColour(50)
                            : Colours.GRAPHITE.getColour(50));
			// The disc is r pixels wide and centred on the cell, so it is half the spacing across;
			// with spacing 40 it is a 20-pixel disc drawn from pos minus 10.
			final int r = spacing / 2;
			g2dBoard.fillOval(pos.x - r / 2, pos.y - r / 2, r, r);
			g2dBoard.setColor(Colours.BLACK.getColour());
			g2dBoard.drawOval(pos.x - r / 2, pos.y - r / 2, r, r);
		}
	}

	@Override
	public void drawGrid(
	        final Graphics2D g2dBoard,
	        final Topology t,
	        final int width,
	        final int height,
	        final Color lo,
	        final Color hi)
	{
		prepare(width, height);

		for (int cell : t.liveCells())
		{
			XYZ cellPos = posns.get(cell);

			for (int ncell : t.neighbours()[cell])
			{
				XYZ nPos = posns.get(ncell);
				// Neighbours that have no stored position are skipped.
				if (nPos != null)
				{
					// The line covers only the middle half of the link, from its quarter point to
					// its three-quarter point; for cells at x=0 and x=40 the midpoint is 20, so it
					// runs from 10 to 30.
					final int midX = (cellPos.x + nPos.x) >> 1;
					final int midY = (cellPos.y + nPos.y) >> 1;

					final int sX = (cellPos.x + midX) >> 1;
					final int sY = (cellPos.y + midY) >> 1;
					final int eX = (midX + nPos.x) >> 1;
					final int eY = (midY + nPos.y) >> 1;

					// Three strokes are drawn: white shifted up-left, black shifted down-right,
					// and grey on the exact line last, so that it sits on top.
					g2dBoard.setColor(Color.WHITE);
					g2dBoard.drawLine(sX - 1, sY - 1, eX - 1, eY - 1);
					g2dBoard.setColor(Color.BLACK);
					g2dBoard.drawLine(sX + 1, sY + 1, eX + 1, eY + 1);
					g2dBoard.setColor(Color.GRAY);
					g2dBoard.drawLine(sX, sY, eX, eY);
				}
			}
		}
	}

	@Override
	public void drawLabels(
	        final Graphics2D g2dBoard,
	        final Topology t,
	        final int width,
	        final int height,
	        final Color lo,
	        final Color hi)
	{}

	@Override
    public List<XYZ> createPositions(
            final Topology t,
            final int width,
            final int height)
	{
		prepare(width, height);

		final List<XYZ> positions = new ArrayList<>();

		// Calc the bound of all positions
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = 0;
		int maxY = 0;
		for (int cell : t.liveCells())
		{
			final int[] pos = t.getCell(cell).gridPos;
			final Point pixel = pixel(dX, dY, origin, pos[1], pos[0]);
			minX = Math.min(pixel.x, minX);
			minY = Math.min(pixel.y, minY);
			maxX = Math.max(pixel.x, maxX);
			maxY = Math.max(pixel.y, maxY);
		}

		final int midX = (minX + maxX) / 2;
		final int midY = (minY + maxY) / 2;

		// The offset is half the gap between the box centre and the canvas centre; with midX 300
		// and width 400 it is 50, so every position moves 50 pixels left.
		int offsetX = (midX - (width / 2)) / 2;
		int offsetY = (midY - (height / 2)) / 2;

		// One position is created for every row and column slot in row-major order, whether or not
		// that slot is a live cell.
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				final Point pixel = pixel(dX, dY, origin, row, col);
				positions.add(new XYZ(pixel.x - offsetX, pixel.y - offsetY));
			}
		}
		return positions;
	}

}
