package game.dieter_stein.manalath;

import aiai.core.utility.json.JSONUtilities;

import java.util.Map;

import world.topology.HexHex;

/**
 * HexHex with its top and bottom rows and a further set of cells removed.
 */
public class Topology556 extends HexHex
{
	@Override
	protected void setDimensions(Object mgl)
	{
		Map<String, Object> defaults = mglDefaults();

		// We need a "nominal" dimension for HexHex.  Compute this from the "size" element.
		int cellsPerSide = (int)JSONUtilities.findLong(mgl, "size", defaults);
		// Defaults make the grid square with side 2*size-1, e.g. size 5 gives 9 by 9, unless rows
		// or cols are given.
		defaults.put("rows", 2 * cellsPerSide - 1);
		defaults.put("cols", 2 * cellsPerSide - 1);

		// If rows|cols given, pick them up
		int rows = (int)JSONUtilities.findLong(mgl, "rows", defaults);
		int cols = (int)JSONUtilities.findLong(mgl, "cols", defaults);

		// Make sure settings exist in JSON
		parameters.put("rows", rows);
		parameters.put("cols", cols);
		parameters.put("size", cellsPerSide);

		dimensions = new int[] { cols, rows };

		// Cell count
		cellCount = 1;
		for (int d : dimensions)
			cellCount *= d;
    }


	@Override
	public void setAdjacencies()
	{
		super.setAdjacencies();

		// Cells whose column plus row lies outside lower..upper are the corners of the square grid
		// outside the hexagon.
		final int lower = (dimensions[0] < dimensions[1] ? dimensions[0] : dimensions[1]) / 2;
		final int upper = dimensions[0] + dimensions[1] - lower - 2;

		// Remove the cells outside the hexagon
		for (int i = 0; i < cellCount; i++)
		{
			final int c = (i % dimensions[0]) + (i / dimensions[0]);
			if (c < lower || c > upper)
				unlink(i);
		}

		// Remove the top and bottom rows
		for (int col = 0; col < dimensions[0]; col++)
		{
			// Unlinks the first and last grid rows by cell id, counting back from the last cell.
			unlink(col);
			unlink(dimensions[0] * dimensions[1] - col - 1);
		}

		// These fixed offsets assume at least 11 columns and 10 rows, so smaller sizes unlink the
		// wrong cells or run out of range.
		unlink(10 + dimensions[0]);
		unlink(10 + 2 * dimensions[0]);
		unlink(10 + 3 * dimensions[0]);
		unlink(10 + 4 * dimensions[0]);
		unlink(10 + 5 * dimensions[0]);
		unlink(10 + 6 * dimensions[0] - 1);
		unlink(10 + 7 * dimensions[0] - 2);
		unlink(10 + 8 * dimensions[0] - 3);
		unlink(10 + 9 * dimensions[0] - 4);
	}
}
