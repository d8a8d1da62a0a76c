/*
 * Describes the board as a fixed rectangular grid of the size the game had when this object was
 * built. Cell ids are row-major (x + y*cols), the same as the game's own toCellId. Eight compass
 * directions are offered, and each cell can be named as a column letter plus a one-based row. Most
 * structural queries are not supported and throw.
 */
package game.variable;

import aiai.core.world.topology.Cell;
import aiai.core.world.topology.NamedDirections;
import aiai.core.world.topology.Region;
import aiai.core.world.topology.Topology;

import java.util.Map;

public class VariableBoardTopology implements Topology
{
	/**
	 * Copied once in the constructor: if the game's board later grows through setCell, this object
	 * still reports the old size, so fetch a new one from the game's topology().
	 */
	final int rows, cols;

	public VariableBoardTopology(VariableBoardGame game)
	{
		rows = game.rows();
		cols = game.cols();
	}
	
	@Override
	public void init(Object resolver, Object mgl) throws Exception
	{
		throw new UnsupportedOperationException("Transient object only");
	}
	
	@Override
	public String describeMe()
	{
		return null;
	}
	
	@Override
	public Map<String, Object> mglDefaults()
	{
		return null;
	}


	@Override
	public int numDirections()
	{
		return 8;
	}


	/**
	 * Directions run clockwise from NW, so index 0..7; any other index makes directionName throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] DNAMES = new String[]{"NW", "N", "NE", "E", "SE", "S", "SW", "W"};
	@Override
	public String directionName(int direction)
	{
		return DNAMES[direction];
	}

	@Override
	public int opp(int direction)
	{
		// Adding 4 and keeping the low three bits wraps modulo 8: N (1) gives 5 (S), and SE (4)
		// gives 0 (NW).
		return (direction+4)&0x7;
	}

	@Override
	public NamedDirections findDirections(String name)
	{
		throw new UnsupportedOperationException("Transient object only");
	}

	@Override
	public Map<String, Region> namedRegions()
	{
		throw new UnsupportedOperationException("Transient object only");
	}

	@Override
	public Region findRegion(String name)
	{
		throw new UnsupportedOperationException("Transient object only");
	}

	@Override	
	public Map<String, Object> parameters()
	{
		throw new UnsupportedOperationException("Transient object only");
	}

	@Override
	public int[][] adjacencies()
	{
		throw new UnsupportedOperationException("Transient object only");
	}

	@Override
	public int[][] neighbours()
	{
		throw new UnsupportedOperationException("Transient object only");
	}

	@Override
	public int[][][] radials()
	{
		throw new UnsupportedOperationException("Transient object only");
	}

	@Override
	public int[][] validDirections()
	{
		throw new UnsupportedOperationException("Transient object only");
	}

	@Override
	public int cellCount()
	{
		return rows*cols;
	}

	@Override
	public String cellToDescription(int cell)
	{
		// With cols=5, cell 12 gives row 2 and col 2, so "c3"; column 27 gives "ab" plus the row.
		int row = cell/cols;
		int col = cell%cols;
		// Columns past 'z' get an 'a' prefix
		if (col < 26)
			return Character.toString((char)('a' + col))+Integer.toString(row + 1);
		else
			return "a"+Character.toString((char)('a' + col - 26))+Integer.toString(row + 1);
	}

	@Override
	public Cell descriptionToCell(String cellName)
	{
		throw new UnsupportedOperationException("Transient object only");
	}

	@Override
	public Cell getCell(int cellId)
	{
		throw new UnsupportedOperationException("Transient object only");
	}

	@Override
	public int calcCellId(int... coords)
	{
		// Same as the game's own cell ids.
		return coords[1]*cols+coords[0];
	}

	@Override
	public int[] dimensions()
	{
		return new int[]{cols, rows};
	}

	@Override
	public boolean[] deadCells()
	{
		// A fresh boolean array is all false, so no cell is dead.
		return new boolean[cols*rows];
	}

	@Override
	public int maxPossibleLine(int cellId, int... directions)
	{
		throw new UnsupportedOperationException("Transient object only");
	}

	@Override
	public boolean onBoard(int... coords)
	{
		if (coords[0]<0 || coords[0]>=cols) return false;
		if (coords[1]<0 || coords[1]>=rows) return false;
		return true;
	}

	@Override
	public int[] liveCells()
	{
		throw new UnsupportedOperationException("Transient object only");
	}
}
