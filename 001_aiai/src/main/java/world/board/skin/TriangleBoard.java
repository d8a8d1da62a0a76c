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
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;

/**
 * A board of triangular cells, as the Triangle topology lays them out: each grid position (col,
 * row) is a rhombus split into an Up triangle and a Down triangle, and each row of the lattice is
 * shifted half a cell to the right of the row below.
 */
public class TriangleBoard extends BaseBoardSkin
	{
	/**
	 * the length of a side of a cell in pixels
	 */
	protected int spacing;

	/**
	 * the pixel steps, upwards positive, from one lattice column to the next and from one lattice
	 * row to the next
	 */
	protected Point dX, dY;

	/**
	 * the pixel position of lattice point (0, 0)
	 */
	protected Point origin;

	/**
	 * Works out the side of a cell and the origin for the given image size, so that the lattice
	 * fills the image, less a margin, and is centred in it.
	 */
	protected void prepare(final int width, final int height)
		{
		// The margin is a twelfth of the smaller side: 40 pixels for a 600 by 480 image.
		final int marginOuter = Math.min(width, height) / 12;
		// Each row shifts half a side, so the lattice is cols + rows / 2 sides wide. Each row is
		// sqrt(3) / 2 of a side high.
		final double w = (width - 2.0 * marginOuter) / (this.cols + this.rows / 2.0);
		final double h = (height - 2.0 * marginOuter) / (this.rows * Math.sqrt(3.) / 2);
		// The smaller fit is truncated to whole pixels, so the lattice fits both ways.
		this.spacing = (int) Math.min(w, h);
		this.dX = new Point(this.spacing, 0);
		// A row step goes half a side right and sqrt(3) / 2 of a side up, truncated. Spacing 40
		// gives (20, 34).
		this.dY = new Point(this.spacing / 2, (int) (this.spacing * Math.sqrt(3.) / 2));
		// This puts the lattice centre on the image centre. Half the height is added to y because
		// the lattice grows up while screen y grows down.
		this.origin = new Point(width / 2 - (this.cols * this.dX.x + this.rows * this.dY.x) / 2, height / 2 + (this.cols * this.dX.y + this.rows * this.dY.y) / 2);
		}

	@Override
	public int cellSize(final Topology topology, final int width, final int height)
		{
		this.prepare(width, height);
		// This returns half a side, e.g. 20 for a side of 40.
		return this.spacing / 2;
		}

	/**
	 * @return the pixel position of lattice point col, row.
	 */
	protected Point corner(final int col, final int row)
		{
		// Steps are upward positive, so they are subtracted from the screen y.
		return new Point(this.origin.x + col * this.dX.x + row * this.dY.x, this.origin.y - col * this.dX.y - row * this.dY.y);
		}

	/**
	 * @return the corners of the cell at col, row: three lattice points.
	 */
	protected Point[] corners(final int col, final int row, final int orientation)
		{
		// Orientation 0 is the Up triangle: two points on the row and the apex on the row above.
		// Any other value is the Down triangle.
		if (orientation == 0)
			return new Point[] {this.corner(col, row), this.corner(col + 1, row), this.corner(col, row + 1)};
		return new Point[] {this.corner(col + 1, row), this.corner(col + 1, row + 1), this.corner(col, row + 1)};
		}

	/**
	 * @return the outline of the cell.
	 */
	protected GeneralPath path(final Topology t, final int cell)
		{
		final int[] coords = t.getCell(cell).gridPos;
		// gridPos holds column, row and orientation.
		final Point[] p = this.corners(coords[0], coords[1], coords[2]);
		final GeneralPath path = new GeneralPath();
		path.moveTo(p[0].x, p[0].y);
		path.lineTo(p[1].x, p[1].y);
		path.lineTo(p[2].x, p[2].y);
		path.closePath();
		return path;
		}

	/**
	 * @return the centre of the cell.
	 */
	protected Point pixel(final Topology t, final int cell)
		{
		final int[] coords = t.getCell(cell).gridPos;
		final Point[] p = this.corners(coords[0], coords[1], coords[2]);
		// The centre is the mean of the three corners, truncated by integer division.
		return new Point((p[0].x + p[1].x + p[2].x) / 3, (p[0].y + p[1].y + p[2].y) / 3);
		}

	/**
	 * @return one position per cell, in cell id order, null for dead cells.
	 */
	@Override
	protected List<XYZ> createPositions(final Topology t, final int width, final int height)
		{
		this.prepare(width, height);
		final List<XYZ> positions = new ArrayList<>();
		for (int cell = 0; cell < t.cellCount(); cell++)
			{
			// A null for a dead cell keeps list indices equal to cell ids.
			if (t.deadCells()[cell])
				positions.add(null);
			else
				{
				final Point p = this.pixel(t, cell);
				positions.add(new XYZ(p.x, p.y));
				}
			}
		return positions;
		}

	/**
	 * Fills the live cells with wood.
	 */
	@Override
	protected void drawBoard(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(width, height);
		final Area board = new Area();
		// Only live cells join the shape, so dead cells get no wood.
		for (final int cell : t.liveCells()) board.add(new Area(this.path(t, cell)));
		fillWithWood(g2d, board, width, height, lo, hi);
		}

	/**
	 * Outlines each live cell.
	 */
	@Override
	protected void drawGrid(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(width, height);
		// The antialiasing hint stays set on g2d for whatever is drawn with it afterwards.
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		final Stroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		for (final int cell : t.liveCells()) this.drawShape(g2d, stroke, this.path(t, cell), lo);
		}

	/**
	 * Draws the outline of one cell.
	 */
	protected void drawShape(final Graphics2D g2dBoard, final Stroke stroke, final GeneralPath path, final Color colour)
		{
		g2dBoard.setStroke(stroke);
		g2dBoard.setColor(colour);
		g2dBoard.draw(path);
		}

	/**
	 * Puts the column letter below each lattice column and the row number left of each lattice
	 * row, matching the cell names.
	 */
	@Override
	protected void drawLabels(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(width, height);
		// This keeps the font size at least 1 on tiny images.
		final int size = Math.max(1, this.spacing / 2);
		// The font is sized for two characters, so row numbers up to 99 fit and all labels share
		// one font.
		final Font font = FontUtilities.bestFontForLinearText("99", size, size);
		for (int col = 0; col < this.cols; col++)
			{
			final Point a = this.corner(col, 0);
			final Point b = this.corner(col + 1, 0);
			// The letter sits one font size below the middle of the column's bottom edge.
			drawCentredText(g2d, String.valueOf((char) ('a' + col)), font, lo, hi, (a.x + b.x) / 2, a.y + size);
			}
		for (int row = 0; row < this.rows; row++)
			{
			final Point a = this.corner(0, row);
			final Point b = this.corner(0, row + 1);
			// The number sits one font size left of the middle of the row's left edge.
			drawCentredText(g2d, String.valueOf(row + 1), font, lo, hi, (a.x + b.x) / 2 - size, (a.y + b.y) / 2);
			}
		}
	}
