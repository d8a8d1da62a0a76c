package world.board.skin;

import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

/**
 * A hexagonal board of hexagonal cells, cellsPerSide to a side, as the HexHex topology lays them
 * out, set in a wooden frame.
 */
public class HexHexBoard extends HexBoard
	{
	/**
	 * the six corners of the frame, one step outside the corner cells, going clockwise from the top
	 * left
	 */
	protected Point[] frame;

	/**
	 * the colours of the wood inside the frame
	 */
	protected Color boardHi, boardLo;

	@Override
	public void init(final Object resolver, final Object json)
		{
		super.init(resolver, json);
		// Keeps the wood colours known at init for the inside of the frame; drawBoard falls back
		// to the colours it is passed when these are null.
		this.boardHi = this.woodHi;
		this.boardLo = this.woodLo;
		}

	@Override
	protected void prepare(final int width, final int height)
		{
		final int maxFit = Math.min(width, height);
		final int marginOuter = maxFit / 12;
		final int sz = maxFit - 2 * marginOuter;

		// Spacing is forced odd, while u and the steps are kept even, so halving them loses no
		// pixel.
		this.spacing = (int) (sz / (this.cols + 0.5)) / 2 * 2 + 1;
		final int u = (int) (0.75 * sz / (this.rows + 2)) / 2 * 2;
		this.dX = (int) (u * Math.sqrt(3)) / 2 * 2;
		this.dY = u * 3 / 2 / 2 * 2;

		// The middle row is 2*cellsPerSide-1 cells wide; the origin is placed so the centre cell
		// lands on the middle of the image.
		final int frameSize = 3 * (this.cellsPerSide * 2 - 2) * this.dX / 2;
		final int oX = width / 2 - frameSize / 2;
		// The origin is cellsPerSide - 1 row steps below the centre of the image.
		final int oY = height / 2 + (this.cellsPerSide - 1) * this.dY;
		this.origin = new Point(oX, oY);

		this.frame = new Point[6];
		// The corners are grid places one step outside the board, so the frame clears the corner
		// cells by a cell.
		this.frame[0] = this.pixel(this.dX, this.dY, this.origin, this.rows, -1);
		this.frame[1] = this.pixel(this.dX, this.dY, this.origin, this.rows, this.cellsPerSide - 1);
		this.frame[2] = this.pixel(this.dX, this.dY, this.origin, this.cellsPerSide - 1, 2 * this.cellsPerSide - 1);
		this.frame[3] = this.pixel(this.dX, this.dY, this.origin, -1, 2 * this.cellsPerSide - 1);
		this.frame[4] = this.pixel(this.dX, this.dY, this.origin, -1, this.cellsPerSide - 1);
		this.frame[5] = this.pixel(this.dX, this.dY, this.origin, this.cellsPerSide - 1, -1);
		}

	@Override
	public int cellSize(final Topology topology, final int width, final int height)
		{
		final int maxFit = Math.min(width, height);
		final int marginOuter = maxFit / 12;
		// Works out u as prepare does, without changing any fields; 1.65u is a little under the 2u
		// height of a cell.
		final int u = (int) (0.75 * (maxFit - 2 * marginOuter) / (this.rows + 2)) / 2 * 2;
		return (int) (u * 1.65);
		}

	/**
	 * Fills the frame with wood in the board colours and edges it in the low colour.
	 */
	@Override
	protected void drawBoard(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(width, height);
		final GeneralPath path = new GeneralPath();
		path.moveTo(this.frame[0].x, this.frame[0].y);
		for (int f = 1; f < this.frame.length; f++) path.lineTo(this.frame[f].x, this.frame[f].y);
		path.closePath();

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		fillWithWood(g2d, path, width, height, this.boardLo != null ? this.boardLo : lo, this.boardHi != null ? this.boardHi : hi);
		// The frame edge is at least 2 pixels wide and grows with the cell size.
		g2d.setStroke(new BasicStroke(Math.max(2, this.dX / 12), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.setPaint(lo.darker());
		g2d.draw(path);
		}
	}
