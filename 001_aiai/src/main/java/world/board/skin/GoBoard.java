package world.board.skin;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.components.Cells;
import world.board.skin.components.Grids;
import world.board.skin.components.Labels;

/**
 * A wooden board where pieces are played on the intersections of the grid lines, as in Go, with
 * the usual star points.
 */
public class GoBoard extends RectangleBoard
	{
	@Override
	protected void prepare(final Topology t, final int width, final int height)
		{
		this.spacing = this.cellSize(t, width, height);
		this.sW = this.spacing * this.cols;
		this.sH = this.spacing * this.rows;
		// Halving the leftover space centres the board in the image.
		this.offsetX = (width - this.sW) >> 1;
		this.offsetY = (height - this.sH) >> 1;
		// half a cell in to reach the first line
		this.marginX = this.spacing / 2;
		this.marginY = this.spacing / 2;
		}

	@Override
	protected XYZ calcPos(final int width, final int height, final int col, final int row)
		{
		final int x = this.offsetX + this.marginX + col * this.spacing;
		// y is counted up from the bottom of the image, less one pixel, so row 0 is the lowest
		// line.
		final int y = height - this.offsetY - this.marginY - row * this.spacing - 1;
		return new XYZ(x, y);
		}

	@Override
	protected List<XYZ> createPositions(final Topology t, final int width, final int height)
		{
		this.prepare(t, width, height);
		final List<XYZ> positions = new ArrayList<>();
		Cells.generateCells(positions, t, this.offsetX + this.marginX, this.offsetY + this.marginY, width, height, this.spacing, true);
		this.addExtraCells(positions, width, height);
		return positions;
		}

	@Override
	protected void drawGrid(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(t, width, height);
		// The grid has cols - 1 by rows - 1 spaces, since its lines run through the cell centres.
		Grids.rectangleGrid(g2d, width, height, this.offsetX + this.marginX, this.offsetY + this.marginY, this.cols - 1, this.rows - 1, this.spacing, this.spacing, null, lo, hi, false);
		}

	@Override
	protected void drawLabels(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(t, width, height);
		// Each label is centred on its line, so the label cells start half a cell before it.
		Labels.labelSquareGrid(g2d, this.spacing, this.spacing, this.cols, this.rows, Labels.DRAW_ALL, this.offsetX, this.offsetY, this.offsetX + this.sW, this.offsetY + this.sH);
		}

	/**
	 * Draws the star points: on the third line in from each edge (the fourth on boards of 13 or
	 * more), with the centre point on odd boards and the side points on odd boards of 15 or more.
	 */
	@Override
	protected void drawHandicaps(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(t, width, height);
		final int size = Math.min(this.cols, this.rows);
		// Boards of fewer than 7 lines get no star points.
		if (size < 7) return;
		// edge is a 0-based line index: 2 is the third line and 3 is the fourth.
		final int edge = size >= 13 ? 3 : 2;
		final List<Integer> xs = starLines(this.cols, edge);
		final List<Integer> ys = starLines(this.rows, edge);
		final int r = Math.max(2, this.spacing / 10);
		g2d.setColor(lo);
		for (final int col : xs)
			for (final int row : ys)
				{
				// A side point lies on exactly one middle line; the centre point lies on both.
				final boolean isSide = (col == this.cols / 2) != (row == this.rows / 2);
				// On a 13 board the lines are 3, 6 and 9, and points such as (3, 6) are skipped,
				// leaving the four corners and the centre.
				if (isSide && size < 15) continue;
				final XYZ p = this.calcPos(width, height, col, row);
				g2d.fillOval(p.x - r, p.y - r, 2 * r + 1, 2 * r + 1);
				}
		}

	private static List<Integer> starLines(final int lines, final int edge)
		{
		final List<Integer> result = new ArrayList<>();
		result.add(edge);
		// Only an odd number of lines has a middle line.
		if ((lines & 1) == 1) result.add(lines / 2);
		result.add(lines - 1 - edge);
		return result;
		}
	}
