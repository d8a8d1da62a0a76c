package world.topology;

import aiai.core.world.topology.Direction;

/**
 * A rectangular grid of square cells, each linked to its eight orthogonal and diagonal
 * neighbours. Directions go round clockwise from NW, so the diagonals have even indices and the
 * orthogonals odd ones.
 */
public class SquareAll extends BaseTopology
	{
	public SquareAll()
		{
		// Opposites lie four indices apart, e.g. N at 1 and S at 5.
		directions = new Direction[] {
				new Direction("NW", -1, +1), new Direction("N", 0, +1), new Direction("NE", +1, +1), new Direction("E", +1, 0),
				new Direction("SE", +1, -1), new Direction("S", 0, -1), new Direction("SW", -1, -1), new Direction("W", -1, 0)};
		}

	@Override
	protected void setNamedDirections()
		{
		super.setNamedDirections();
		// The orthogonal steps N, E, S and W sit at the odd indices, the diagonals at the even
		// ones.
		putNamedDirection("orthogonal", 1, 3, 5, 7);
		putNamedDirection("diagonal", 0, 2, 4, 6);
		}
	}
