package game.Jotunheim;

import world.topology.BaseTopology;

/**
 * Allows a square based topology to have cells removed from that are not part of the current game.
 */
public class CompactTopology extends BaseTopology
{
	private final BaseTopology base;
	private final int[] toCompact;
	private final int[] fromCompact;
	
	public CompactTopology(BaseTopology base)
	{
		this.base = base;
		this.directions = base.directions();
		this.dimensions = base.dimensions();
		this.parameters.putAll(base.parameters());
		// Maps every base cell to its compact index, or -1 when the cell is dead, so toCompact has
		// one slot per base cell.
		this.toCompact = new int[base.cellCount()];
		final boolean[] dead = base.deadCells();
		this.cellCount = 0;
		for (int c = 0; c < toCompact.length; ++c)
		{
			// Live cells are numbered in base order without gaps, so three live cells around one
			// dead cell become 0, 1, -1, 2.
			toCompact[c] = dead[c] ? -1 : cellCount++;
		}

		// Inverse of toCompact; cellCount now holds the number of live cells, so every entry here
		// is filled by the loop below.
		this.fromCompact = new int[cellCount];
		for (int c = 0; c < toCompact.length; ++c)
		{
			if (toCompact[c] != -1)
				fromCompact[toCompact[c]] = c;
		}
	}

	/**
	 * Translates a base adjacency list into compact indices; -1 (no neighbour) is kept as -1, and
	 * a neighbour that is a dead cell also maps to -1.
	 */
	private int[] mapArray(final int[] from)
	{
		final int[] to = new int[from.length];
		for (int d = 0; d < from.length; ++d)
		{
			to[d] = from[d] == -1 ? -1 : toCompact[from[d]];
		}
		return to;
	}

	/**
	 * Will initialise the object by populating all the standard
	 * properties such as adjacencies/regions/cells etc.
	 *
	 * @param resolver
	 * @param mgl
	 */
	@Override
	public void init(Object resolver, Object mgl)
	{
		initDeadCells();
		setWrapping(mgl);
		// Adjacencies and names must be built from the base before compactAdjacencies and the
		// region and cell setup below, which read them.
		adjacencies = new int[cellCount][];
		for (int c = 0; c < cellCount; ++c)
			adjacencies[c] = mapArray(base.adjacencies()[fromCompact[c]]);
		cellNames = new String[cellCount];
		for (int c = 0; c < cellCount; ++c)
			cellNames[c] = base.cellToDescription(fromCompact[c]);

		compactAdjacencies();
		setNamedDirections();
		setRegions();
		setCells();
		identifyLiveCells();
	}

	public int toBaseCell(final int cell)
	{
		return this.fromCompact[cell];
	}

	/**
	 * @param coords
	 * @return True if the specified coords are on the board, False if not
	 */
	@Override
	public boolean onBoard(int... coords)
	{
		if (!inGrid(coords)) return false;
		if (calcCellId(coords) != -1) return true;
		return false;
	}

	/**
	 * Given a set of coords from this topology, return the corresponding cell ID
	 *
	 * @param coords
	 * @return
	 */
	@Override
	public int calcCellId(final int... coords)
	{
		// Returns -1 when the base cell is dead, which onBoard relies on to reject those
		// coordinates.
		return this.toCompact[this.base.calcCellId(coords)];
	}

	@Override
	protected int[] calcCoords(final int cellId)
	{
		// Coordinates are those of the base cell, so compact cells keep their original grid
		// positions.
		return super.calcCoords(fromCompact[cellId]);
	}
}
