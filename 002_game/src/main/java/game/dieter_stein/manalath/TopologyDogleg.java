package game.dieter_stein.manalath;

import aiai.core.utility.json.JSONUtilities;

import java.util.Map;

import world.topology.HexHex;

/**
 * HexHex with extra cells removed near its corners.
 */
public class TopologyDogleg extends HexHex
{
	@Override
	protected void setDimensions(Object mgl)
	{
		Map<String, Object> defaults = mglDefaults();

		// We need a "nominal" dimension for HexHex.  Compute this from the "size" element.
		int cellsPerSide = (int)JSONUtilities.findLong(mgl, "size", defaults);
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

		// Same hexagon bounds as the base grid: for a 9 by 9 grid, lower is 4 and upper 12.
		final int lower = (dimensions[0] < dimensions[1] ? dimensions[0] : dimensions[1]) / 2;
		final int upper = dimensions[0] + dimensions[1] - lower - 2;

		// Remove the cells outside the hexagon
		for (int i = 0; i < cellCount; i++)
		{
			final int c = (i % dimensions[0]) + (i / dimensions[0]);
			if (c < lower || c > upper)
				unlink(i);
		}
		
		// The fixed ids below assume at least 9 rows and columns; other sizes remove different
		// cells.
		unlink(8);		
		unlink(7);
		unlink(4);
		unlink(3 + dimensions[0]);
				
		unlink(0 + 4 * dimensions[0]);
		unlink(0 + 5 * dimensions[0]);

		unlink(0 + 8 * dimensions[0]);
		unlink(1 + 8 * dimensions[0]);

		unlink(4 + 8 * dimensions[0]);
		unlink(5 + 7 * dimensions[0]);

		unlink(8 + 4 * dimensions[0]);
		unlink(8 + 3 * dimensions[0]);
	}
}
