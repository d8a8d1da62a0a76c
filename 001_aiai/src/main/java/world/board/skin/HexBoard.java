package world.board.skin;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;

/**
 * A board of hexagonal cells on a (col, row) grid, as the Hex topology lays them out: each row is
 * shifted half a cell to the right of the row below, so a full grid is a rhombus. Row 0 is drawn
 * at the bottom.
 */
public class HexBoard extends BaseBoardSkin
	{
	/**
	 * a size of about one cell, for things placed beside the board
	 */
	protected int spacing;

	/**
	 * the pixel step from one column to the next, and from one row to the next
	 */
	protected int dX, dY;

	/**
	 * the pixel position of cell (0, 0)
	 */
	protected Point origin;

	/**
	 * @return the centre of the cell at row, col.
	 */
	protected Point pixel(final int dX, final int dY, final Point origin, final int row, final int col)
		{
		// Each row moves half a column step to the right: with dX 40, row 2, column 1 is 40 + 40 =
		// 80 right of the origin.
		final int x = origin.x + col * dX + row * dX / 2;
		// y falls as row grows, so row 0 is drawn lowest.
		final int y = origin.y - row * dY;
		return new Point(x, y);
		}

	/**
	 * Works out the steps between cells and the origin for the given image size, so that the grid
	 * fills the image, less a margin, and is centred in it.
	 */
	protected void prepare(final int width, final int height)
		{
		final int marginOuter = Math.min(width, height) / 12;
		final double availW = width - 2 * marginOuter;
		final double availH = height - 2 * marginOuter;
		// A cell of radius u is u*sqrt(3) wide, and rows are 1.5u apart.
		final double uW = availW / (Math.sqrt(3) * (this.cols + (this.rows - 1) / 2.0));
		// 1.5u between each pair of rows, plus the full 2u height of one cell.
		final double uH = availH / (1.5 * (this.rows - 1) + 2);
		// u is made even: 25.3 becomes 24.
		final int u = (int) Math.min(uW, uH) / 2 * 2;
		// The steps are kept even, so halving them loses no pixel.
		this.dX = (int) (u * Math.sqrt(3)) / 2 * 2;
		// With u 24, dX is 41.57 truncated to 41 and then made 40, and dY is 36.
		this.dY = u * 3 / 2 / 2 * 2;
		this.spacing = this.dX;
		// Centres the rhombus, whose outer centres span (cols - 1) * dX plus (rows - 1) * dX / 2
		// across.
		final int oX = width / 2 - ((this.cols - 1) * this.dX + (this.rows - 1) * this.dX / 2) / 2;
		final int oY = height / 2 + (this.rows - 1) * this.dY / 2;
		this.origin = new Point(oX, oY);
		}

	@Override
	public int cellSize(final Topology topology, final int width, final int height)
		{
		this.prepare(width, height);
		return this.dX;
		}

	/**
	 * @return the outline of the cell centred on centre.
	 */
	protected GeneralPath hexagon(final Point centre)
		{
		final int cX = this.dX / 2;
		// cY is the cell radius: a dY of 36 gives 24, the u that prepare started from.
		final int cY = this.dY * 2 / 3;
		final GeneralPath path = new GeneralPath();
		path.moveTo(centre.x, centre.y - cY);
		path.lineTo(centre.x + cX, centre.y - cY / 2);
		path.lineTo(centre.x + cX, centre.y + cY / 2);
		path.lineTo(centre.x, centre.y + cY);
		path.lineTo(centre.x - cX, centre.y + cY / 2);
		path.lineTo(centre.x - cX, centre.y - cY / 2);
		path.closePath();
		return path;
		}

	/**
	 * @return one position per cell of the grid, in cell id order; cells off the board keep their
	 *         grid place, where games draw their trays and markers.
	 */
	@Override
	protected List<XYZ> createPositions(final Topology t, final int width, final int height)
		{
		this.prepare(width, height);
		final List<XYZ> positions = new ArrayList<>();
		// The list follows the cell ids only if the ids go row by row, with the column changing
		// fastest.
		for (int row = 0; row < this.rows; row++)
			{
			for (int col = 0; col < this.cols; col++)
				{
				final Point pixel = this.pixel(this.dX, this.dY, this.origin, row, col);
				positions.add(new XYZ(pixel.x, pixel.y));
				}
			}
		return positions;
		}

	/**
	 * Fills the cells of the board with wood.
	 */
	@Override
	protected void drawBoard(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(width, height);
		final Area board = new Area();
		for (int row = 0; row < this.rows; row++)
			for (int col = 0; col < this.cols; col++)
				if (t.onBoard(col, row)) board.add(new Area(this.hexagon(this.pixel(this.dX, this.dY, this.origin, row, col))));
		fillWithWood(g2d, board, width, height, lo, hi);
		}


	/**
	 * Outlines each cell, the light colour offset a pixel down and right under the dark one.
	 */
	@Override
	protected void drawGrid(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(width, height);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (int row = 0; row < this.rows; row++)
			{
			for (int col = 0; col < this.cols; col++)
				{
				if (!t.onBoard(col, row)) continue;
				final Point p = this.pixel(this.dX, this.dY, this.origin, row, col);
				g2d.setPaint(hi);
				g2d.draw(this.hexagon(new Point(p.x + 1, p.y + 1)));
				g2d.setPaint(lo);
				g2d.draw(this.hexagon(p));
				}
			}
		}

	/**
	 * Puts the column letter below the lowest cell of each column and the row number right of the
	 * last cell of each row, matching the cell names.
	 */
	@Override
	protected void drawLabels(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(width, height);
		// The labels are about one row step in size.
		final int size = Math.max(1, this.dY);
		final Font font = FontUtilities.bestFontForLinearText("99", size, size);
		for (int col = 0; col < this.cols; col++)
			{
			for (int row = 0; row < this.rows; row++)
				{
				if (!t.onBoard(col, row)) continue;
				// The cell below is midway between the two cells of the row below.
				final Point sw = this.pixel(this.dX, this.dY, this.origin, row - 1, col);
				final Point se = this.pixel(this.dX, this.dY, this.origin, row - 1, col + 1);
				drawCentredText(g2d, String.valueOf((char) ('a' + col)), font, lo, hi, (sw.x + se.x) / 2, (sw.y + se.y) / 2);
				// Only the lowest on-board cell of each column is labelled.
				break;
				}
			}
		for (int row = 0; row < this.rows; row++)
			{
			for (int col = this.cols - 1; col >= 0; col--)
				{
				if (!t.onBoard(col, row)) continue;
				// The row label goes where the next cell to the right would be.
				final Point e = this.pixel(this.dX, this.dY, this.origin, row, col + 1);
				drawCentredText(g2d, String.valueOf(row + 1), font, lo, hi, e.x, e.y);
				break;
				}
			}
		}
	}
