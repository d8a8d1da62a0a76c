/*
 * Describes the Ramsey board as a single dimension of n vertices, read from the "size" parameter
 * with a default of 8. Real values come only from the vertex count, the parameter map, the vertex
 * names and the pair-to-id formula. The remaining direction, region, cell and adjacency queries
 * return null, 0, true or their own input.
 */
package game.Ramsey;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Cell;
import aiai.core.world.topology.NamedDirections;
import aiai.core.world.topology.Region;
import aiai.core.world.topology.Topology;

import java.util.HashMap;
import java.util.Map;

public class RamseyTopology implements Topology
{
	private int [] dimensions;
	private final Map<String,Object> parameters = new HashMap<String,Object>();
	
	@Override
	public void init(Object resolver, Object mgl)
	{
		int size = (int)JSONUtilities.findLong(mgl, "size", mglDefaults());
		dimensions = new int[] {size};
		// Keeps the whole parameter map so that RamseyBoard can read "size" again through
		// parameters().
		parameters.putAll((Map)mgl);
	}

	@Override
	public String describeMe()
	{
		return null;
	}

	@Override
	public Map<String, Object> mglDefaults()
	{
		Map<String,Object> defaults = new HashMap<String,Object>();
		defaults.put("size", 8);
		return defaults;
	}

	@Override
	public int numDirections()
	{
		return dimensions[0];
	}

	@Override
	public String directionName(int direction)
	{
		return null;
	}

	@Override
	public int opp(int direction)
	{
		return direction;
	}

	@Override
	public NamedDirections findDirections(String name)
	{
		return null;
	}

	@Override
	public Map<String, Region> namedRegions()
	{
		return null;
	}

	@Override
	public Region findRegion(String name)
	{
		return null;
	}

	@Override
	public Map<String, Object> parameters()
	{
		return parameters;
	}

	@Override
	public int[][] adjacencies()
	{
		return null;
	}

	@Override
	public int[][] neighbours()
	{
		return null;
	}

	@Override
	public int[][][] radials()
	{
		return null;
	}

	@Override
	public int[][] validDirections()
	{
		return null;
	}

	@Override
	public int cellCount()
	{
		return dimensions[0];
	}

	@Override
	public String cellToDescription(int cell)
	{
		// Vertices 0 to 25 are A to Z, and higher ids use two letters: 27 gives BB, since 27/26=1
		// and 27%26=1.
		if (cell < 26)
			return Character.toString((char)('A'+cell));
		return Character.toString((char)('A'+cell/26))+Character.toString((char)('A'+cell%26));
	}

	@Override
	public Cell descriptionToCell(String cellName)
	{
		return null;
	}

	@Override
	public Cell getCell(int cellId)
	{
		return null;
	}

	@Override
	public int calcCellId(int... coords)	// line id for the vertex pair (x, y)
	{
		// Maps the pair to n*y+x, so with n=8 the line (2,5) is 42; callers pass x<y, so each pair
		// gets a distinct id.
		return dimensions[0]*coords[1]+coords[0];
	}

	@Override
	public int[] dimensions()
	{
		return dimensions;
	}

	@Override
	public boolean[] deadCells()
	{
		return null;
	}

	@Override
	public int maxPossibleLine(int cellId, int... directions)
	{
		return 0;
	}

	@Override
	public boolean onBoard(int... coords)
	{
		return true;
	}

	@Override
	public int[] liveCells()
	{
		return null;
	}
}
