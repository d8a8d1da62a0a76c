package world.board.skin;

import aiai.core.world.topology.Topology;

import java.awt.Point;
import java.awt.geom.GeneralPath;

/**
 * A hexagonal board of hexagonal cells turned on its side: the cells have flat tops, a column of
 * the topology runs up the image and each row is shifted half a cell up from the one to its left.
 */
public class HexHexVBoard extends HexHexBoard
	{
	@Override
	protected Point pixel(final int dX, final int dY, final Point origin, final int row, final int col)
		{
		// Rows step across the image and columns step up it, each row half a column step higher
		// than the one to its left.
		final int x = origin.x + row * dX;
		final int y = origin.y - col * dY - row * dY / 2;
		return new Point(x, y);
		}

	@Override
	protected void prepare(final int width, final int height)
		{
		final int maxFit = Math.min(width, height);
		final int marginOuter = maxFit / 12;
		final int sz = maxFit - 2 * marginOuter;

		// This is sized by rows here, where HexHexBoard uses cols.
		this.spacing = (int) (sz / (this.rows + 0.5)) / 2 * 2 + 1;
		// Cells of radius u: columns are u*sqrt(3) apart and rows 1.5u, all kept even.
		final int u = (int) (0.75 * sz / (this.rows + 2)) / 2 * 2;
		this.dY = (int) (u * Math.sqrt(3)) / 2 * 2;
		this.dX = u * 3 / 2 / 2 * 2;

		// The centre cell lands on the middle of the image.
		final int oX = width / 2 - (this.cellsPerSide - 1) * this.dX;
		final int oY = height / 2 + 3 * (this.cellsPerSide - 1) * this.dY / 2;
		this.origin = new Point(oX, oY);

		this.frame = new Point[6];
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
		this.prepare(width, height);
		// 95 percent of the step between cells in a column: a dY of 40 gives 38.
		return (int) (this.dY * 0.95);
		}

	@Override
	protected GeneralPath hexagon(final Point centre)
		{
		// cX is the radius u, since dX is 1.5u; cY is half the flat-to-flat height.
		final int cX = this.dX * 2 / 3;
		final int cY = this.dY / 2;
		final GeneralPath path = new GeneralPath();
		path.moveTo(centre.x - cX, centre.y);
		path.lineTo(centre.x - cX / 2, centre.y - cY);
		path.lineTo(centre.x + cX / 2, centre.y - cY);
		path.lineTo(centre.x + cX, centre.y);
		path.lineTo(centre.x + cX / 2, centre.y + cY);
		path.lineTo(centre.x - cX / 2, centre.y + cY);
		path.closePath();
		return path;
		}
	}
