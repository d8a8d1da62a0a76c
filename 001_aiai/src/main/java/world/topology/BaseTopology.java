/*
 * Builds a grid board topology from a JSON-like configuration and keeps it as lookup tables
 * indexed by cell id and direction index. init reads wrapping and board size, fills the adjacency
 * table from coordinate arithmetic, and applies configured dead cells and unlinked pairs. From the
 * final table it then derives Cell objects, named direction groups, edge and corner regions,
 * compacted neighbour lists, radial rays and the live-cell list. The directions array must be set
 * before init, because setWrapping already calls numDirections. The step order matters because
 * each stage reads tables filled by the stage before, and -1 marks "no cell" throughout.
 */
package world.topology;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Cell;
import aiai.core.world.topology.Direction;
import aiai.core.world.topology.NamedDirections;
import aiai.core.world.topology.Region;
import aiai.core.world.topology.Topology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class to represent the topology of a world
 */
public abstract class BaseTopology implements Topology

	{
	
///////////////////////////////////////////////////////////////////////////////////////
// Fields
	protected Direction[] directions = null;
	/**
	 * wraps[d] true means that stepping off the board in direction d lands on the farthest
	 * on-board cell in the opposite direction.
	 */
	protected boolean[] wraps = null;
	
	/*
	 * the dimensions of this board
	 */
	protected int[] dimensions;
	
	/**
	 * count of number of cells
	 */
	protected int cellCount;
		
	/**
	 * adjacencies[cell][d] is the neighbour in direction d, or -1. Unlinking writes -1 into both
	 * ends.
	 */
	protected int[][] adjacencies;
	/**
	 * Same rows with the -1 entries dropped and the order kept, so the direction index is lost;
	 * validDirections supplies it.
	 */
	protected int[][] adjacenciesC;
	/**
	 * radials[cell][d] is the ray reached by stepping repeatedly in d from cell, not counting cell
	 * itself.
	 */
	protected int[][][] radials;
	/**
	 * Direction indexes that have a neighbour, in the same order as the matching adjacenciesC row.
	 */
	protected int[][] validDirections;
	
	/**
	 * per-cell indicator of whether the cell is dead
	 */
	boolean[] deadCells;
	
	/**
	 * list of the ids of cells that are not dead
	 */
	protected int[] liveCells;
	
	/**
	 * string descriptions of the cell
	 */
	protected String[] cellNames;
	
	protected Cell[] cells;
	
	protected final Map<String, NamedDirections> namedDirections = new HashMap<>();
	protected final Map<String, Region> regions = new HashMap<>();
	
	/**
	 * describes the parameters with which this board was initialised
	 */
	protected final Map<String, Object> parameters = new HashMap<>();
	
	/**
	 * Filled by setCells and read by descriptionToCell. The second setCells call replaces each
	 * label's Cell with the rebuilt one.
	 */
	protected final Map<String, Cell> namedCells = new HashMap<>();
	

///////////////////////////////////////////////////////////////////////////////////////
// Implementation  

	@Override
	public void init(Object resolver, Object mgl)
		{
		// Wrapping comes first because setAdjacencies reads wraps. Dimensions must be set before
		// initDeadCells, which sizes its array from cellCount.
		setWrapping(mgl);
		setDimensions(mgl);
		initDeadCells();
		setAdjacencies();
		// Cells are built now so that cell names resolve for the unlinks below; they are built
		// again once the unlinks are done, so dead flags and max line lengths reflect them.
		setCells();
		// Names resolve through namedCells; an unknown name makes descriptionToCell return null,
		// and reading cellId then throws NullPointerException.
		String[] dead = JSONUtilities.findStringArray(mgl, "deadCells");
		if (dead != null)
			{
			System.out.println("Found the following additional dead cells: " + Arrays.toString(dead));
			for (String d : dead) unlink(descriptionToCell(d).cellId);
			}
		String dead2 = JSONUtilities.findString(mgl, "deadCells1D", "");
		if (!dead2.isEmpty())
			{
			System.out.println("Found the following additional dead cells as 1d array: " + dead2);
			// The split does not trim, so "a1, b2" yields " b2", which matches no label.
			String[] cnames = dead2.split(",");
			for (String d : cnames) unlink(descriptionToCell(d).cellId);
			}
		String[][] unlinks = JSONUtilities.find2DStringArray(mgl, "unlink");
		if (unlinks != null)
			{
			System.out.println("Found the following additional cells to unlink: " + Arrays.deepToString(unlinks));
			for (String[] link : unlinks)
				{
				// Each entry is a pair of names; only a direct link from the first cell to the
				// second is cut.
				unlink(descriptionToCell(link[0]).cellId, descriptionToCell(link[1]).cellId);
				}
			}
		setCells();
		setNamedDirections();
		setRegions();
		// Runs after every unlink so that neighbour lists and radials see the final adjacencies.
		compactAdjacencies();
		identifyLiveCells();
		}
	
	/**
	 * Collects non-dead ids in ascending order; with dead cells {1,3} among 5 the result is
	 * [0,2,4].
	 */
	protected void identifyLiveCells()
		{
		int[] temp = new int[deadCells.length];
		int count = 0;
		for (int cell = 0; cell < deadCells.length; cell++)
			{
			if (!deadCells[cell]) temp[count++] = cell;
			}
		liveCells = Arrays.copyOf(temp, count);
		}

	
	protected void compactAdjacencies()
		{
		adjacenciesC = new int[adjacencies.length][];
		
		for (int cell = 0; cell < adjacencies.length; cell++)
			{
			int[] neighbours = new int[adjacencies[cell].length];
			int count = 0;
			for (int n : adjacencies[cell])
				{
				if (n >= 0) neighbours[count++] = n;
				}
			adjacenciesC[cell] = Arrays.copyOf(neighbours, count);
			}
		
		validDirections = new int[adjacencies.length][];
		
		for (int cell = 0; cell < adjacencies.length; cell++)
			{
			int[] dirns = new int[adjacencies[cell].length];
			int count = 0;
			for (int i = 0; i < adjacencies[cell].length; i++)
				{
				if (adjacencies[cell][i] >= 0) dirns[count++] = i;
				}
			validDirections[cell] = Arrays.copyOf(dirns, count);
			}
		
			
		// slides is a scratch buffer reused for every ray; its length is the cell count.
		radials = new int[adjacencies.length][numDirections()][];
		int[] slides = new int[adjacencies.length];
		for (int cell = 0; cell < adjacencies.length; cell++)
			{
			for (int d = 0; d < adjacencies[cell].length; d++)
				{
				if (adjacencies[cell][d] < 0)
					{
					radials[cell][d] = new int[0];
					}
				else
					{
					int count = 0;
					// Stopping on reaching cell again ends a walk that wraps round a full line; in
					// an 8-column wrapping row, cell 0 eastwards gives 7 cells.
					for (int pos = adjacencies[cell][d]; pos != -1 && pos != cell; pos = adjacencies[pos][d])
						{
						slides[count++] = pos;
						}
					radials[cell][d] = Arrays.copyOf(slides, count);
					}
				}
			}
		}
	
	@Override
	public int[][][] radials()
		{
		return radials;
		}
	
	@Override
	public int[][] validDirections()
		{
		return validDirections;
		}

	/**
	 * Java initialises the array to false, so every cell starts alive.
	 */
	protected void initDeadCells()
		{
		deadCells = new boolean[cellCount];
		}

	/**
	 * Rebuilds both arrays from the current adjacencies and deadCells. regionsForCell reads the
	 * regions map as it stands at call time.
	 */
	protected void setCells()
		{
		cellNames = new String[adjacencies.length];
		cells = new Cell[adjacencies.length];
		for (int cellId = 0; cellId < adjacencies.length; cellId++)
			{
			int[] coords = calcCoords(cellId);
			double[] worldCoords = worldCoords(coords);
			cellNames[cellId] = generateCellDescription(cellId);
			cells[cellId] = new Cell(cellId, cellNames[cellId], adjacencies[cellId], regionsForCell(cellId), calcCoords(cellId), worldCoords, deadCells[cellId], cellMaxLengths(cellId));
			}
		for (Cell c : cells) namedCells.put(c.label, c);
		}
	

	/**
	 * precalculates the maximum number of non-dead cells in each direction for a cell. This may not correspond to
	 * an actual possible "line", if the cell is not reachable 
	 * 
	 * @param cellId
	 * @return array of max lengths
	 */
	protected int[] cellMaxLengths(int cellId)
		{
		int[] lengths = new int[numDirections()];
		for (int d = 0; d < lengths.length; d++)
			{
			// The length starts at 1 for the cell itself, then adds the steps in d and in opp(d);
			// on a plain 8-wide row, column 2 gives 1+5+2=8.
			int length = 1;
			for (int c = adjacencies[cellId][d]; c != -1 && c != cellId; c = adjacencies[c][d]) length++;
			for (int c = adjacencies[cellId][opp(d)]; c != -1 && c != cellId; c = adjacencies[c][opp(d)]) length++;
			lengths[d] = length;
			}
		return lengths;
		}


	protected double[] worldCoords(int[] coords)
		{
		double[] result = new double[coords.length];
		for (int i = 0; i < coords.length; i++)
			{
			// Maps index 0 to -1; with dimension 8, index 4 gives 0 and index 7 gives 0.75, so +1
			// is never reached.
			result[i] = coords[i] * 2.0 / dimensions[i] - 1;
			}
		return result;
		}

	private Region[] regionsForCell(int cellId)
		{
		List<Region> results = new ArrayList<>();
		
		Collection<Region> rset = regions.values();
		
		for (Region r : rset) if (r.contains(cellId)) results.add(r);
		Region[] reg = new Region[results.size()];
		return results.toArray(reg);
		}
	

	protected void setDimensions(Object mgl)
		{
		Map<String, Object> defaults = mglDefaults();
		// Without "size" the default is 8. rows and cols then default to size, so {"size":5} gives
		// a 5x5 board.
		int size = (int) JSONUtilities.findLong(mgl, "size", defaults);
		defaults.put("rows", size);
		defaults.put("cols", size);
		
		int rows = (int) JSONUtilities.findLong(mgl, "rows", defaults);
		int cols = (int) JSONUtilities.findLong(mgl, "cols", defaults);

		parameters.put("rows", rows);
		parameters.put("cols", cols);
		parameters.put("size", size);
		
		// Coordinate 0 is the column, which is why calcCellId makes the column vary fastest.
		dimensions = new int[] {cols, rows};
		
		cellCount = 1;
		for (int d : dimensions)
			{
			cellCount *= d;
			}
		}

	@Override
	public Map<String, Object> mglDefaults()
		{
		Map<String, Object> defaults= new HashMap<>();
		defaults.put("size", 8);
		defaults.put("rows", "@size");
		defaults.put("cols", "@size");
		return defaults;
		}

	/**
	 * Accepts a list of direction indexes or names, a single Boolean for every direction, or one
	 * index or name.
	 */
	protected void setWrapping(Object mgl)
		{
		Object wrapObject = JSONUtilities.objectFromPath(mgl, "wrapDirections");
		
		wraps = new boolean[numDirections()];
		
		if (wrapObject instanceof List<?>)
			{
			for (Object o : (List<?>) wrapObject) setWrap(o);
			}
		else if (wrapObject instanceof Boolean)
			{
			for (int i = 0; i < wraps.length; i++) wraps[i] = (boolean) wrapObject;
			}
		else if (wrapObject != null)
			{
			setWrap(wrapObject);
			}
		}

	protected void setWrap(Object o)
		{
		if (o instanceof Number)
			{
			int n = ((Number) o).intValue();
			if (n < wraps.length) wraps[n] = true;
			}
		else if (o instanceof String)
			{
			String s = (String) o;
			// Matching ignores case; a name that matches no direction changes nothing.
			for (int i = 0; i < wraps.length; i++) if (directions[i].name.equalsIgnoreCase(s))
				{
				wraps[i] = true;
				}
			}
		}
	
	@Override
	public String describeMe()
		{
		return JSONUtilities.stringObject(
				JSONUtilities.stringKV("type", "topology"),
				JSONUtilities.stringKV("name", getClass().getCanonicalName()),
				JSONUtilities.stringKV("directions", numDirections()),
				JSONUtilities.stringKV("initParams", JSONUtilities.objectDetail(mglDefaults())),
				JSONUtilities.stringKV("params", JSONUtilities.stringKV("wraps", "int[]")));
		}
	
	
	/**
	 * finds the edge regions: n,e,s,w etc
	 */
	protected void setRegions()
		{
		// Each direction produces an "X-wards" edge region and an "X" far-end region; the extra
		// directions add top, bottom, left and right.
		for (Direction d : directions) addRegion(d);
		for (Direction d : extraDirections()) addRegion(d);

		// Each pair of consecutive directions gives a "-side" region holding the cells on both
		// edges, such as the corner cells shared by two neighbouring edge regions.
		for (int dirIndex = 0; dirIndex < numDirections(); dirIndex++)
			{
			int nextDirIndex = (dirIndex + 1) % numDirections();
			
			Region r1 = regions.get(directions[dirIndex].name + "-wards");
			Region r2 = regions.get(directions[nextDirIndex].name + "-wards");
			String label = directions[dirIndex].name + "-" + directions[nextDirIndex].name + "-side";
			
			int[] zone = new int[cellCount];
			int zi = 0;
			for (int cellA : r1.cellIds) for (int cellB : r2.cellIds)
				{
				if (cellA == cellB) zone[zi++] = cellA;
				}
			regions.put(label, new Region(label, Arrays.copyOf(zone, zi)));
			}
		}

	
	
	/**
	 * provides a basic set of non- compass directions for eliciting edge regions &c. If a topology already 
	 * resembles something like this, don't override
	 */
	protected Direction[] extraDirections()
		{
		// Vectors are (column, row), so "top" increases the row index.
		Direction[] extraDirections = {new Direction("top", 0, +1), new Direction("bottom", 0, -1), new Direction("left", -1, 0), new Direction("right", +1, 0)};
		return extraDirections;
		}


	/**
	 * Uses geometric stepping, which ignores wrapping and unlinks but stops at dead cells.
	 */
	private void addRegion(Direction d)
		{
		int[] zone = new int[cellCount];
		int zi = 0;
		for (int cellId = 0; cellId < cellCount; cellId++)
			{
			if (deadCells[cellId]) continue;
			// A live cell is an edge cell for d when one step in d leaves the board or hits a dead
			// cell.
			if (nextCellInDirn(cellId, d) < 0) zone[zi++] = cellId;
			}	
		regions.put(d.name + "-wards", new Region(d.name + "-wards", Arrays.copyOf(zone, zi)));
		
		int[] distances = new int[cellCount];
		int maxDistance = -1;
		for (int cellId = 0; cellId < cellCount; cellId++)
			{
			if (deadCells[cellId]) continue;
			int count = 0;
			int next = cellId;
			int last;
			// Walks from each live cell to the last cell before leaving the board; count includes
			// the start. The largest count seen is recorded at that end cell.
			do
				{
				last = next;
				next = nextCellInDirn(last, d);
				count++;
				} while (next >= 0);
			if (count > distances[last]) distances[last] = count;
			if (count > maxDistance) maxDistance = count;
			}
		zi = 0;
		for (int cellId = 0; cellId < cellCount; cellId++)
			{
			// Keeps the end cells of the longest walks; for "right" on an 8x8 board every walk
			// from column 0 counts 8, so the region is column 7.
			if (distances[cellId] == maxDistance) zone[zi++] = cellId;
			}
		regions.put(d.name, new Region(d.name, Arrays.copyOf(zone, zi)));
		}
	

	/**
	 * Copies the arguments, so the caller's array can be reused.
	 */
	protected void putNamedDirection(String name, int... dirns)
		{
		namedDirections.put(name, new NamedDirections(name, Arrays.copyOf(dirns, dirns.length)));
		}
	
	
	/**
	 * Registers each direction under its own name, each extra name whose vector matches a
	 * direction, "-wards" groups, and "all" and "flat" covering every index.
	 */
	protected void setNamedDirections()
		{
		for (int i = 0; i < numDirections(); i++)
			{
			putNamedDirection(directions[i].name, i);
			}
		
		for (Direction d : extraDirections()) 
			{
			int directionId = findDirection(d.vector);
			if (directionId >= 0) putNamedDirection(d.name, directionId);
			}
		
		for (Direction d : directions) addRelatedDirections(d);
		for (Direction d : extraDirections()) addRelatedDirections(d);
		
		int[] ds = new int[numDirections()];
		for (int i = 0; i < ds.length; i++) ds[i] = i;
		
		putNamedDirection("all", ds);
		putNamedDirection("flat", ds);

		}
	
	
	/**
	 * finds the direction that corresponds to the vector, returning -1 if none can be found
	 * @param vector
	 * @return
	 */
	protected int findDirection(int[] vector)
		{
		// Compares only the first vector.length components and returns the first match.
		for (int i = 0; i < numDirections(); i++)
			{
			Direction d = this.directions[i];
			boolean found = true;
			for (int v = 0; found && v < vector.length; v++)
				{
				found = vector[v] == d.vector[v];
				}
			if (found) return i;
			}
		return -1;
		}


	private void addRelatedDirections(Direction d)
		{
		int[] zone = new int[numDirections()];
		int zi = 0;
		for (int j = 0; j < numDirections(); j++)
			{
			Direction d2 = this.directions[j];
			if (isTowards(d, d2)) zone[zi++] = j;
			
			}
		putNamedDirection(d.name + "-wards", Arrays.copyOf(zone, zi));
		}

	/**
	 * True when d2 agrees with d1 on at least one non-zero component and conflicts on none; for
	 * top (0,+1), (+1,+1) counts but (+1,-1) and (+1,0) do not.
	 */
	private static boolean isTowards(Direction d1, Direction d2)
		{
		boolean commonDirection = false;
		for (int i = 0; i < d1.vector.length; i++)
			{
			if (d1.vector[i] != 0 && d2.vector[i] != 0 && d1.vector[i] != d2.vector[i]) return false;//opposite or at right angles
			if (d1.vector[i] != 0 && d1.vector[i] == d2.vector[i]) commonDirection = true;//same as
			}
		return commonDirection;
		}
	

	protected void setAdjacencies()
		{
		adjacencies = new int[cellCount][numDirections()];
		for (int cellId = 0; cellId < cellCount; cellId++)
			{
			for (int d = 0; d < numDirections(); d++)
				{
				adjacencies[cellId][d] = nextCellInDirn(cellId, directions[d]);
				if (adjacencies[cellId][d] == -1 && wraps[d])
					{
					/*
					 * if the edge wraps, redirect as appropriate
					 */
					Direction oppD = directions[opp(d)];
					int pos = cellId;
					// Walks opposite to d until the board ends; on an 8-column row, column 7
					// wrapping east gets column 0.
					for (int newPos = nextCellInDirn(pos, oppD); newPos >= 0; newPos = nextCellInDirn(pos, oppD)) pos = newPos;
					adjacencies[cellId][d] = pos;
					}
				}
			}
		}
		


	/**
	 * Checks only the coordinates given, each against the dimension at the same index.
	 */
	public boolean inGrid(int... coords)
		{
		for (int i = 0; i < coords.length; i++)
			{
			if (coords[i] < 0 || coords[i] >= dimensions[i]) return false;
			}
		return true;
		}


	@Override
	public boolean onBoard(int... coords)
		{
		if (!inGrid(coords)) return false;
		int newCell = calcCellId(coords);
		return !deadCells[newCell];
		}


	/**
	 * Components beyond the direction vector are left unchanged; the result is -1 off the board or
	 * on a dead cell.
	 */
	protected int nextCellInDirn(int cellId, Direction d)
		{
		int[] coords = calcCoords(cellId).clone();
		for (int i = 0; i < coords.length && i < d.vector.length; i++)
			{
			coords[i] = coords[i] + d.vector[i];
			}
		if (!onBoard(coords)) return -1;
		return calcCellId(coords);
		}
	

	/**
	 * Clears the neighbour's back-link through opp(d), so both ends lose the link.
	 */
	protected void unlink(int cellId)
		{
		deadCells[cellId] = true;
		for (int d = 0; d < numDirections(); d++)
			{
			int temp = adjacencies[cellId][d];
			if (temp >= 0)
				{
				adjacencies[cellId][d] = -1;
				adjacencies[temp][opp(d)] = -1;
				}
			}
		}
	

	/**
	 * A link is cut only where cellB is cellA's neighbour, along with cellB's entry in the
	 * opposite direction.
	 */
	protected void unlink(int cellA, int cellB)
		{
		for (int d = 0; d < numDirections(); d++)
			{
			int temp = adjacencies[cellA][d];
			if (temp == cellB)
				{
				adjacencies[cellA][d] = -1;
				adjacencies[cellB][opp(d)] = -1;
				}
			}
		}

	
	protected String generateCellDescription(int cell)
		{
		if (cell == -1) return "Off";
		int[] coords = calcCoords(cell);
		// Column letter plus one-based row: (3,2) gives "d3". Columns from 26 use two letters, so
		// column 27 on row 0 gives "ab1".
		if (coords[0] < 26) return (char) ('a' + coords[0]) + String.valueOf(1 + coords[1]);
		return ((char) ('a' + (coords[0] / 26 - 1))) + "" + (char) ('a' + (coords[0] % 26)) + (1 + coords[1]);
		}
	
	
	@Override
	public int[] dimensions()
		{
		return dimensions;
		}
	
	
	@Override
	public int numDirections()
		{
		return directions.length;
		}
	
	
	@Override
	public String directionName(int direction)
		{
		return directions[direction].name;
		}
	
	public Direction[] directions()
		{
		return directions;
		}
	
	@Override
	public Map<String, Region> namedRegions()
		{
		return regions;
		}

	@Override
	public int[][] adjacencies()
		{
		return adjacencies;
		}
	
	@Override
	public int[][] neighbours()
		{
		return adjacenciesC;
		}
	
	
	@Override
	public int cellCount()
		{
		return cellCount;
		}

	
	/**
	 * Assumes each direction's opposite lies half-way round the array; with 8 directions, 1 maps
	 * to 5.
	 */
	@Override
	public int opp(int direction)
		{
		return (numDirections() / 2 + direction) % numDirections();
		}
	
	
	/**
	 * The column varies fastest, so (3,2) on 8 columns is 3 + 2*8 = 19. There is no bounds check.
	 */
	@Override
	public int calcCellId(int... coords)
		{
			{
			int result = 0;
			for (int i = coords.length - 1; i >= 0; i--)
				{
				result *= dimensions[i];
				result += coords[i];
				}
			return result;
			}
		}

	/**
	 * Inverse of calcCellId: 19 on 8 columns gives (3,2).
	 */
	protected int[] calcCoords(int cellId)
		{
		int[] coords = new int[dimensions.length];
		int test = cellId;
		for (int i = 0; i < dimensions.length; i++)
			{
			coords[i] = test % dimensions[i];
			test = (test / dimensions[i]);
			}
		return coords;
		}
	
	@Override
	public String cellToDescription(int cellId)
		{
		if (cellId == -1) return "Off";
		return cellNames[cellId];
		}
	
	/**
	 * Returns null for an unknown name.
	 */
	@Override
	public Cell descriptionToCell(String cellName)
		{
		return namedCells.get(cellName);
		}


	@Override
	public NamedDirections findDirections(String name)
		{
		return namedDirections.get(name);
		}
	
	
	@Override
	public Region findRegion(String name)
		{
		return regions.get(name);
		}


	@Override
	public Map<String, Object> parameters()
		{
		return parameters;
		}
	
	@Override
	public boolean[] deadCells()
		{
		return deadCells;
		}
	
	@Override
	public int[] liveCells()
		{
		return liveCells;
		}
	
	@Override
	public Cell getCell(int cellId)
		{
		return cells[cellId];
		}
	
	/**
	 * Takes the largest precomputed line length over the given directions, or 0 if none are given.
	 */
	@Override
	public int maxPossibleLine(int cellId, int... lines)
		{
		int maxLength = 0;
		for (int d : lines)
			{
			int lineLength = cells[cellId].maxLineLengths[d];
			if (lineLength > maxLength) maxLength = lineLength;
			}
		return maxLength;
		}
	
	}
