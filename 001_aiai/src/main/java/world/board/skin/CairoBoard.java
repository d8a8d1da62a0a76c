package world.board.skin;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.WoodTexture;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import world.topology.Cairo;

/**
 * A board of pentagonal cells, as the Cairo topology lays them out: each square of a cols by rows
 * grid holds two cells, one above the other in squares whose column and row have the same parity,
 * side by side in the others. Row 0 is drawn at the bottom.
 */
public class CairoBoard extends BaseBoardSkin
	{
	private static final Color LIGHT = new Color(235, 225, 190);
	private static final Color DARK = new Color(195, 165, 115);

	/**
	 * the side of a square of the grid in pixels
	 */
	protected int spacing;

	/**
	 * the distance of each cell of a square from the centre of the square; with this value every
	 * cell is the same distance from each of its five neighbours
	 */
	protected int offset;

	/**
	 * the pixel position of the bottom left corner of the grid
	 */
	protected Point origin;

	/**
	 * Works out the square size and the origin for the given image size, so that the grid fills
	 * the image, less a margin, and is centred in it.
	 */
	protected void prepare(final int width, final int height)
		{
		final int marginOuter = Math.min(width, height) / 12;
		// At least 1, so a very small image still gives a usable square.
		this.spacing = Math.max(1, Math.min((width - 2 * marginOuter) / this.cols, (height - 2 * marginOuter) / this.rows));
		// With spacing 60 this is 60 * 0.732 / 2 = 21.96, rounded to 22.
		this.offset = (int) Math.round(this.spacing * (Math.sqrt(3) - 1) / 2);
		// The origin's y is the bottom of the grid: on an image 600 high with 10 rows of 50, it is
		// 600 - 50 = 550.
		this.origin = new Point((width - this.spacing * this.cols) / 2, height - (height - this.spacing * this.rows) / 2);
		}

	@Override
	public int cellSize(final Topology topology, final int width, final int height)
		{
		this.prepare(width, height);
		// The cell size is 9/5 of the offset: an offset of 22 gives 39.
		return this.offset * 9 / 5;
		}

	/**
	 * @return the centre of the cell at the grid position col, row, orientation, which need not be
	 *         on the board.
	 */
	protected Point pixel(final int[] coords)
		{
		final int col = coords[0];
		final int row = coords[1];
		final int cx = this.origin.x + col * this.spacing + this.spacing / 2;
		final int cy = this.origin.y - row * this.spacing - this.spacing / 2;
		// Orientation 0 is the S or W cell of the square; any other value is N or E.
		final int side = coords[2] == 0 ? -1 : 1;
		// Matches Cairo: a square whose column and row share parity holds S below N, the others
		// hold W left of E.
		if ((col & 1) == (row & 1)) return new Point(cx, cy - side * this.offset);
		return new Point(cx + side * this.offset, cy);
		}

	protected Point pixel(final Topology t, final int cell)
		{
		return this.pixel(t.getCell(cell).gridPos);
		}

	/**
	 * @return the fill of the cell: light in squares whose column and row share parity, dark in
	 *         the others, so cells that share an edge differ unless they share a square.
	 */
	protected Color getColourForCell(final int cell)
		{
		// Two cell ids per square, with squares numbered row by row: ids 2k and 2k + 1 share
		// square k.
		final int square = cell / 2;
		final int col = square % this.cols;
		final int row = square / this.cols;
		return (col & 1) == (row & 1) ? LIGHT : DARK;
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
			// Dead cells keep a null entry, so list indices still match cell ids.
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

	@Override
	protected void drawBoard(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(width, height);
		final BufferedImage wood = new WoodTexture(this.spacing * this.cols, this.spacing * this.rows, lo, hi);
		// The origin is the bottom of the grid, so the wood's top edge is spacing * rows above it.
		g2d.drawImage(wood, this.origin.x, this.origin.y - this.spacing * this.rows, null);
		}

	/**
	 * Draws each live cell as a pentagon, filled in its colour and outlined in the low colour.
	 */
	@Override
	protected void drawGrid(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(width, height);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setStroke(new BasicStroke(Math.max(1, this.spacing / 30), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (final int cell : t.liveCells())
			{
			final GeneralPath path = this.pentagon(t.getCell(cell).gridPos);
			g2d.setColor(this.getColourForCell(cell));
			g2d.fill(path);
			g2d.setColor(lo);
			g2d.draw(path);
			}
		}

	/**
	 * @return the outline of the cell: its corners are where the perpendicular bisectors of the
	 *         lines to two neighbours in consecutive directions cross, since the directions of a
	 *         Cairo cell go round it in order.
	 */
	protected GeneralPath pentagon(final int[] coords)
		{
		final Point centre = this.pixel(coords);
		final Point[] nbors = new Point[5];
		for (int dirn = 0; dirn < 5; dirn++) nbors[dirn] = this.pixel(Cairo.nextGridPos(coords, dirn));
		final GeneralPath path = new GeneralPath();
		for (int dirn = 0; dirn < 5; dirn++)
			{
			// Corner dirn lies between neighbours dirn and dirn + 1; the wrap from 4 to 0 closes
			// the pentagon.
			final double[] corner = bisectorCrossing(centre, nbors[dirn], nbors[(dirn + 1) % 5]);
			if (dirn == 0)
				path.moveTo(corner[0], corner[1]);
			else
				path.lineTo(corner[0], corner[1]);
			}
		path.closePath();
		return path;
		}

	/**
	 * @return the point as far from p as from both a and b.
	 */
	private static double[] bisectorCrossing(final Point p, final Point a, final Point b)
		{
		// Each bisector is n . X = n . m, with n the line from p and m its midpoint.
		final double n1x = a.x - p.x, n1y = a.y - p.y;
		final double n2x = b.x - p.x, n2y = b.y - p.y;
		final double c1 = n1x * (a.x + p.x) / 2 + n1y * (a.y + p.y) / 2;
		final double c2 = n2x * (b.x + p.x) / 2 + n2y * (b.y + p.y) / 2;
		// det is zero when p, a and b lie on one line, and the corner is then infinite or NaN.
		final double det = n1x * n2y - n1y * n2x;
		// Solves the two bisector equations by Cramer's rule.
		return new double[] {(c1 * n2y - c2 * n1y) / det, (n1x * c2 - n2x * c1) / det};
		}

	/**
	 * Puts the column letter below each column of squares and the row number left of each row.
	 */
	@Override
	protected void drawLabels(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(width, height);
		// The labels are half a square in size, and at least one pixel.
		final int size = Math.max(1, this.spacing / 2);
		final Font font = FontUtilities.bestFontForLinearText("99", size, size);
		for (int col = 0; col < this.cols; col++)
			drawCentredText(g2d, String.valueOf((char) ('a' + col)), font, lo, hi, this.origin.x + col * this.spacing + this.spacing / 2, this.origin.y + size / 2 + 2);
		for (int row = 0; row < this.rows; row++)
			drawCentredText(g2d, String.valueOf(row + 1), font, lo, hi, this.origin.x - size / 2 - 2, this.origin.y - row * this.spacing - this.spacing / 2);
		}
	}
