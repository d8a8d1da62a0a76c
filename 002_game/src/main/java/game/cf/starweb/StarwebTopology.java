/*
 * Turns a HexHex grid into a Starweb board. setDimensions reads a "size" setting and builds a grid
 * of 2*size-1 columns and rows, unless "rows" or "cols" are given, and records cellCount.
 * setAdjacencies relies on the dimensions and cellCount that setDimensions leaves behind. It first
 * unlinks the two triangles outside a diagonal band, then unlinks a fixed list of cells picked by
 * the column count.
 */
package game.cf.starweb;

import aiai.core.utility.json.JSONUtilities;

import java.util.Map;

import world.topology.HexHex;

public class StarwebTopology extends HexHex
{
    private static final int A = 0, B = 1, C = 2, D = 3, F = 5, G = 6, H = 7, I = 8, J = 9, K = 10,
			L = 11, M = 12, N = 13, O = 14, P = 15, Q = 16, R = 17, S = 18,
			T = 19, U = 20, V = 21, WW = 22, X = 23, Y = 24;

	public StarwebTopology()
	{
		super();
	}

	/**
	 * Looks up "size" first, then puts 2*size-1 into the defaults map for "rows" and "cols" before
	 * reading those keys. A config giving only size = 7 therefore yields a 13 by 13 grid of 169
	 * cells, while an explicit rows or cols still overrides it.
	 */
	@Override
	protected void setDimensions(Object mgl)
	{
		Map<String,Object> defaults = mglDefaults();
		int cellsPerSide = (int) JSONUtilities.findLong(mgl, "size", defaults);
		defaults.put("rows", 2*cellsPerSide-1);
		defaults.put("cols", 2*cellsPerSide-1);
		int rows = (int) JSONUtilities.findLong(mgl, "rows", defaults);
		int cols = (int) JSONUtilities.findLong(mgl, "cols", defaults);
		// The resolved values, size included, are written back to parameters, so later readers see
		// the same numbers used here.
		parameters.put("rows", rows);
		parameters.put("cols", cols);
		parameters.put("size", cellsPerSide);
		// Columns come first, so dimensions[0] is the row width that cellIndex and the row-major
		// arithmetic in setAdjacencies divide by.
		dimensions = new int[] { cols, rows };
		// The product of both dimensions, e.g. 9 by 9 gives 81.
		cellCount = 1;
		for(int dimension: dimensions)
		{
			cellCount *= dimension;
		}
	}

	// rows are counted from 1
	private int cellIndex(int col, int row)
	{
		// Gives a row-major offset with the row shifted down by one, while columns stay
		// zero-based: cellIndex(0, 1) is 0, and with 13 columns cellIndex(0, 8) is 7*13 = 91.
		return col + (row - 1)*dimensions[0];
	}

	/**
	 * Builds the inherited adjacencies, then trims them in two passes: a diagonal band test over
	 * every cell, and a hard-coded list chosen by the number of columns.
	 */
	@Override
    public void setAdjacencies()
    {
        // Runs before any unlink, so both passes below act on links the base class has already set
        // up.
        super.setAdjacencies();
		// lower is half the smaller dimension, and upper mirrors it from the far corner, where the
		// largest column-plus-row sum is cols+rows-2. For 9 by 9 this gives lower = 4 and upper =
		// 12.
		int lower = (dimensions[0] < dimensions[1] ?
				dimensions[0] : dimensions[1])/2;
		int upper = dimensions[0]+dimensions[1]-lower-2;

		for(int i = 0; i < cellCount; i++)
		{
			// c is the column plus the zero-based row, so it is constant along one diagonal. In a
			// 9-column grid, cell 0 has c = 0 and cell 80 has c = 16, so both fall outside the
			// band and are unlinked, while cell 40 has c = 8 and stays.
			int c = i%dimensions[0] + i/dimensions[0];

			if( c < lower || c > upper)
				unlink(i);
		}

		// Every supported width replaces this empty array, and any other width throws before the
		// final loop runs.
		int[] corners = new int[] { };
		switch(dimensions[0])
		{
			// With 9 columns the entries are plain row-major indices; 28, for example, is column 1
			// of row index 3, since 3*9 + 1 = 28.
			case 9:
				// @formatter:off
				corners = new int[]
				{
						4, 5, 12, 13, 7, 8, 16, 17, 28, 36, 37, 45,
						35, 43, 44, 52, 63, 64, 72, 73,
						75, 76, 67, 68
				};
				// @formatter:on
				break;

			// Also plain indices: with 11 columns, 55 is column 0 of row index 5 (5*11 + 0).
			case 11:
				// @formatter:off
				corners = new int[]
				{
						5, 6, 15, 16, 9, 10,
						20, 21, 55, 66, 56, 45,
						65, 54, 75, 64, 110, 111,
						99, 100, 114, 115, 104, 105
				};
				// @formatter:on
				break;

			// Mixes plain indices for the top rows with cellIndex calls for the rest;
			// cellIndex(12, 6) = 12 + 5*13 = 77.
			case 13:
				// @formatter:off
				corners = new int[]
				{
						6, 7, 18, 19, 11, 12,
						24, 25, cellIndex(0, 8), cellIndex(0, 7), cellIndex(1, 7), cellIndex(1, 6),
						cellIndex(11, 8), cellIndex(11, 7), cellIndex(12, 7), cellIndex(12, 6),
						cellIndex(0, 13), cellIndex(0, 12), cellIndex(1, 13), cellIndex(1, 12),
						cellIndex(5, 13), cellIndex(6, 13), cellIndex(6, 12), cellIndex(7, 12)
				};
				// @formatter:on
				break;

			// From this width on, every entry goes through cellIndex with rows counted from 1;
			// here cellIndex(14, 8) = 14 + 7*15 = 119.
			case 15:
				// @formatter:off
				corners = new int[]
				{
						cellIndex(7, 1), cellIndex(8, 1), cellIndex(6, 2), cellIndex(7, 2),
						cellIndex(13, 1), cellIndex(14, 1), cellIndex(13, 2), cellIndex(14, 2),
						cellIndex(1, 7), cellIndex(0, 8), cellIndex(0, 9), cellIndex(1, 8),
						cellIndex(13, 8), cellIndex(13, 9), cellIndex(14, 7), cellIndex(14, 8),
						cellIndex(0, 14), cellIndex(1, 14), cellIndex(0, 15), cellIndex(1, 15),
						cellIndex(7, 14), cellIndex(8, 14), cellIndex(6, 15), cellIndex(7, 15)
				};
				// @formatter:on
				break;

			case 17:
				// @formatter:off
				corners = new int[]
				{
						cellIndex(8, 1), cellIndex(9, 1), cellIndex(10, 1), cellIndex(7, 2), cellIndex(8, 2), cellIndex(9, 2),
						cellIndex(6, 3), cellIndex(7, 3), cellIndex(8, 3),
						cellIndex(14, 1), cellIndex(15, 1), cellIndex(16, 1), cellIndex(14, 2), cellIndex(15, 2), cellIndex(16, 2),
						cellIndex(14, 3), cellIndex(15, 3), cellIndex(16, 3),
						cellIndex(0, 9), cellIndex(0, 10), cellIndex(0, 11), cellIndex(1, 8), cellIndex(1, 9), cellIndex(1, 10),
						cellIndex(2, 7), cellIndex(2, 8), cellIndex(2, 9),
						cellIndex(14, 9), cellIndex(14, 10), cellIndex(14, 11), cellIndex(15, 8), cellIndex(15, 9), cellIndex(15, 10),
						cellIndex(16, 7), cellIndex(16, 8), cellIndex(16, 9),
						cellIndex(0, 15), cellIndex(0, 16), cellIndex(0, 17), cellIndex(1, 15), cellIndex(1, 16), cellIndex(1, 17),
						cellIndex(2, 15), cellIndex(2, 16), cellIndex(2, 17),
						cellIndex(8, 15), cellIndex(9, 15), cellIndex(10, 15), cellIndex(7, 16), cellIndex(8, 16), cellIndex(9, 16),
						cellIndex(6, 17), cellIndex(7, 17), cellIndex(8, 17)
				};
				// @formatter:on
				break;

			case 19:
				// @formatter:off
				corners = new int[]
				{
						cellIndex(9, 1), cellIndex(10, 1), cellIndex(11, 1), cellIndex(8, 2), cellIndex(9, 2), cellIndex(10, 2),
						cellIndex(7, 3), cellIndex(8, 3), cellIndex(9, 3),
						cellIndex(16, 1), cellIndex(17, 1), cellIndex(18, 1), cellIndex(16, 2), cellIndex(17, 2), cellIndex(18, 2),
						cellIndex(16, 3), cellIndex(17, 3), cellIndex(18, 3),
						cellIndex(0, 10), cellIndex(0, 11), cellIndex(0, 12), cellIndex(1, 9), cellIndex(1, 10), cellIndex(1, 11),
						cellIndex(2, 8), cellIndex(2, 9), cellIndex(2, 10),
						cellIndex(16, 10), cellIndex(16, 11), cellIndex(16, 12), cellIndex(17, 9), cellIndex(17, 10), cellIndex(17, 11),
						cellIndex(18, 8), cellIndex(18, 9), cellIndex(18, 10),
						cellIndex(0, 17), cellIndex(1, 17), cellIndex(2, 17), cellIndex(0, 18), cellIndex(1, 18), cellIndex(2, 18),
						cellIndex(0, 19), cellIndex(1, 19), cellIndex(2, 19),
						cellIndex(7, 19), cellIndex(8, 19), cellIndex(9, 19), cellIndex(8, 18), cellIndex(9, 18), cellIndex(10, 18),
						cellIndex(9, 17), cellIndex(10, 17), cellIndex(11, 17)
				};
				// @formatter:on
				break;

			case 21:
				// @formatter:off
				corners = new int[]
				{
						cellIndex(0, 21), cellIndex(1, 21), cellIndex(2, 21), cellIndex(0, 20), cellIndex(1, 20), cellIndex(2, 20),
						cellIndex(0, 19), cellIndex(1, 19), cellIndex(2, 19),
						cellIndex(8, 21), cellIndex(9, 21), cellIndex(10, 21), cellIndex(9, 20), cellIndex(10, 20), cellIndex(11, 20),
						cellIndex(10, 19), cellIndex(11, 19), cellIndex(12, 19),
						cellIndex(0, 11), cellIndex(0, 12), cellIndex(0, 13), cellIndex(1, 10), cellIndex(1, 11), cellIndex(1, 12),
						cellIndex(2, 9), cellIndex(2, 10), cellIndex(2, 11),
						cellIndex(10, 1), cellIndex(11, 1), cellIndex(12, 1), cellIndex(9, 2), cellIndex(10, 2), cellIndex(11, 2),
						cellIndex(8, 3), cellIndex(9, 3), cellIndex(10, 3),
						cellIndex(18, 1), cellIndex(19, 1), cellIndex(20, 1), cellIndex(18, 2), cellIndex(19, 2), cellIndex(20, 2),
						cellIndex(18, 3), cellIndex(19, 3), cellIndex(20, 3),
						cellIndex(20, 9), cellIndex(20, 10), cellIndex(20, 11), cellIndex(19, 10), cellIndex(19, 11), cellIndex(19, 12),
						cellIndex(18, 11), cellIndex(18, 12), cellIndex(18, 13)
				};
				// @formatter:on
				break;

			// Cells are listed four per row, e.g. cellIndex(3, 20) = 3 + 19*23 = 440.
			case 23:
				// @formatter:off
				corners = new int[]
				{
						cellIndex(0, 23), cellIndex(1, 23), cellIndex(2, 23), cellIndex(3, 23),
						cellIndex(0, 22), cellIndex(1, 22), cellIndex(2, 22), cellIndex(3, 22),
						cellIndex(0, 21), cellIndex(1, 21), cellIndex(2, 21), cellIndex(3, 21),
						cellIndex(0, 20), cellIndex(1, 20), cellIndex(2, 20), cellIndex(3, 20),
						cellIndex(8, 23), cellIndex(9, 23), cellIndex(10, 23), cellIndex(11, 23),
						cellIndex(9, 22), cellIndex(10, 22), cellIndex(11, 22), cellIndex(12, 22),
						cellIndex(10, 21), cellIndex(11, 21), cellIndex(12, 21), cellIndex(13, 21),
						cellIndex(11, 20), cellIndex(12, 20), cellIndex(13, 20), cellIndex(14, 20),
						cellIndex(0, 12), cellIndex(0, 13), cellIndex(0, 14), cellIndex(0, 15),
						cellIndex(1, 11), cellIndex(1, 12), cellIndex(1, 13), cellIndex(1, 14),
						cellIndex(2, 10), cellIndex(2, 11), cellIndex(2, 12), cellIndex(2, 13),
						cellIndex(3, 9), cellIndex(3, 10), cellIndex(3, 11), cellIndex(3, 12),
						cellIndex(8, 4), cellIndex(9, 4), cellIndex(10, 4), cellIndex(11, 4),
						cellIndex(9, 3), cellIndex(10, 3), cellIndex(11, 3), cellIndex(12, 3),
						cellIndex(10, 2), cellIndex(11, 2), cellIndex(12, 2), cellIndex(13, 2),
						cellIndex(11, 1), cellIndex(12, 1), cellIndex(13, 1), cellIndex(14, 1),
						cellIndex(19, 1), cellIndex(20, 1), cellIndex(21, 1), cellIndex(22, 1),
						cellIndex(19, 2), cellIndex(20, 2), cellIndex(21, 2), cellIndex(22, 2),
						cellIndex(19, 3), cellIndex(20, 3), cellIndex(21, 3), cellIndex(22, 3),
						cellIndex(19, 4), cellIndex(20, 4), cellIndex(21, 4), cellIndex(22, 4),
						cellIndex(22, 9), cellIndex(22, 10), cellIndex(22, 11), cellIndex(22, 12),
						cellIndex(21, 10), cellIndex(21, 11), cellIndex(21, 12), cellIndex(21, 13),
						cellIndex(20, 11), cellIndex(20, 12), cellIndex(20, 13), cellIndex(20, 14),
						cellIndex(19, 12), cellIndex(19, 13), cellIndex(19, 14), cellIndex(19, 15)
				};
				// @formatter:on
				break;
			// Same layout as the 23-column case; cellIndex(24, 13) = 24 + 12*25 = 324.
			case 25:
				// @formatter:off
				corners = new int[]
				{
						cellIndex(0, 25), cellIndex(1, 25), cellIndex(2, 25), cellIndex(3, 25),
						cellIndex(0, 24), cellIndex(1, 24), cellIndex(2, 24), cellIndex(3, 24),
						cellIndex(0, 23), cellIndex(1, 23), cellIndex(2, 23), cellIndex(3, 23),
						cellIndex(0, 22), cellIndex(1, 22), cellIndex(2, 22), cellIndex(3, 22),
						cellIndex(9, 25), cellIndex(10, 25), cellIndex(11, 25), cellIndex(12, 25),
						cellIndex(10, 24), cellIndex(11, 24), cellIndex(12, 24), cellIndex(13, 24),
						cellIndex(11, 23), cellIndex(12, 23), cellIndex(13, 23), cellIndex(14, 23),
						cellIndex(12, 22), cellIndex(13, 22), cellIndex(14, 22), cellIndex(15, 22),
						cellIndex(0, 13), cellIndex(0, 14), cellIndex(0, 15), cellIndex(0, 16),
						cellIndex(1, 12), cellIndex(1, 13), cellIndex(1, 14), cellIndex(1, 15),
						cellIndex(2, 11), cellIndex(2, 12), cellIndex(2, 13), cellIndex(2, 14),
						cellIndex(3, 10), cellIndex(3, 11), cellIndex(3, 12), cellIndex(3, 13),
						cellIndex(12, 1), cellIndex(13, 1), cellIndex(14, 1), cellIndex(15, 1),
						cellIndex(11, 2), cellIndex(12, 2), cellIndex(13, 2), cellIndex(14, 2),
						cellIndex(10, 3), cellIndex(11, 3), cellIndex(12, 3), cellIndex(13, 3),
						cellIndex(9, 4), cellIndex(10, 4), cellIndex(11, 4), cellIndex(12, 4),
						cellIndex(21, 1), cellIndex(22, 1), cellIndex(23, 1), cellIndex(24, 1),
						cellIndex(21, 2), cellIndex(22, 2), cellIndex(23, 2), cellIndex(24, 2),
						cellIndex(21, 3), cellIndex(22, 3), cellIndex(23, 3), cellIndex(24, 3),
						cellIndex(21, 4), cellIndex(22, 4), cellIndex(23, 4), cellIndex(24, 4),
						cellIndex(24, 10), cellIndex(24, 11), cellIndex(24, 12), cellIndex(24, 13),
						cellIndex(23, 11), cellIndex(23, 12), cellIndex(23, 13), cellIndex(23, 14),
						cellIndex(22, 12), cellIndex(22, 13), cellIndex(22, 14), cellIndex(22, 15),
						cellIndex(21, 13), cellIndex(21, 14), cellIndex(21, 15), cellIndex(21, 16)
				};
				// @formatter:on
				break;

			// Any column count other than the odd values from 9 through 25 ends here, so
			// setAdjacencies fails for it. The switch looks at cols alone, even when rows was set
			// separately.
			default:
				throw new UnsupportedOperationException("Board size must be between 4 and 13");
		}
		// Each listed cell is unlinked in turn, on top of whatever the band pass has already
		// removed.
		for(int cell: corners)
		{
			unlink(cell);
		}
    }
}
