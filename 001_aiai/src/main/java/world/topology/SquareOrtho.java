package world.topology;

import aiai.core.world.topology.Direction;

/**
 * A rectangular grid of square cells, each linked to its four orthogonal neighbours: N, E, S and
 * W.
 */
public class SquareOrtho extends BaseTopology
	{
	public SquareOrtho()
		{
		// Opposites lie two apart: N and S, E and W.
		directions = new Direction[] {new Direction("N", 0, +1), new Direction("E", +1, 0), new Direction("S", 0, -1), new Direction("W", -1, 0)};
		}
	}
