package world.topology;

import aiai.core.world.topology.Direction;

import java.util.Arrays;

/**
 * A rhombus of hexagonal cells on a (col, row) grid, each row shifted half a cell to the right of
 * the one below. Directions go round clockwise from NW, so the opposite of each is three places
 * on.
 */
public class Hex extends BaseTopology
	{
	public Hex()
		{
		// Each direction is a (column, row) step. Opposites lie three apart, e.g. NW (-1, +1) at 0
		// and SE (+1, -1) at 3.
		directions = new Direction[] {
				new Direction("NW", -1, +1), new Direction("NE", 0, +1), new Direction("E", +1, 0),
				new Direction("SE", +1, -1), new Direction("SW", 0, -1), new Direction("W", -1, 0)};
		}

	/**
	 * Adds the six diagonals, which cross the sides of a hexagonal board: their regions (N, ENE,
	 * ESE, S, WSW, WNW) are its sides.
	 */
	@Override
	protected Direction[] extraDirections()
		{
		// copyOf keeps the entries super gives and pads with null up to ten slots. Slots 4 to 9
		// are set here, replacing whatever was there.
		Direction[] extra = Arrays.copyOf(super.extraDirections(), 10);
		// Opposites also lie three apart here: N and S, ENE and WSW, ESE and WNW.
		extra[4] = new Direction("N", -1, +2);
		extra[5] = new Direction("ENE", +1, +1);
		extra[6] = new Direction("ESE", +2, -1);
		extra[7] = new Direction("S", +1, -2);
		extra[8] = new Direction("WSW", -1, -1);
		extra[9] = new Direction("WNW", -2, +1);
		return extra;
		}

	/**
	 * Maps a cell to world coordinates from -1 upward on each axis.
	 */
	@Override
	protected double[] worldCoords(int[] coords)
		{
		double[] result = new double[coords.length];
		// On 11 rows, row 0 maps to -1 and row 10 to about 0.818.
		result[1] = coords[1] * 2.0 / dimensions[1] - 1.0;
		// Each row is shifted half a cell, so the grid is as wide as its columns plus half its rows.
		double maxX = dimensions[0] + dimensions[1] * 0.5;
		// On an 11 by 11 grid, maxX is 16.5, so column 0 of row 10 maps to 5 * 2 / 16.5 - 1, about
		// -0.394.
		result[0] = (coords[0] + 0.5 * coords[1]) * 2.0 / maxX - 1.0;
		return result;
		}
	}
