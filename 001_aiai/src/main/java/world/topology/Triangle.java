/*
 * Builds a grid of triangles in which each (col, row) position holds an Up cell and a Down cell,
 * numbered 2×(cols×row + col) + orientation. init runs a fixed sequence: read dimensions, mark
 * dead cells, build adjacencies and radials, cut dead cells out, then build Cell objects, compact
 * neighbour lists, list live cells and name directions. Up cells link only NW, NE and S, and Down
 * cells only N, SE and SW. As a result, at most three of a cell's six adjacency entries are ever
 * non-negative. Radials follow alternating directions so a line crosses Up and Down cells in turn.
 */
package world.topology;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Cell;
import aiai.core.world.topology.Direction;
import aiai.core.world.topology.NamedDirections;
import aiai.core.world.topology.Region;
import aiai.core.world.topology.Topology;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A Triangular grid, with a configurable number of rows and columns.
 * <p>
 * Cells are numbered in row-major order, with the Up cell of each grid position immediately followed by its Down cell.
 */
public class Triangle implements Topology
{
    protected Cell[]                      cells;
    /**
     * Indexed by cell id; set from the "deadCells" list in init and again by unlink.
     */
    boolean[]                             deadCells;
    protected int[]                       liveCells;
    protected int[]                       dimensions;
    // Keyed by cell label
    protected final Map<String, Cell>     namedCells      = new HashMap<String, Cell>();

    /**
     * adjacencies[cell][dirn] is the neighbouring cell id, or -1 for no link; built by
     * setAdjacencies, then cut for dead cells.
     */
    protected int[][]                     adjacencies;

    // radials[cell][dirn] is an array of cellIds from start cell to edge,
    // or null if no radial in that direction
    protected int[][][]                   radials;

    /**
     * Per cell, the non-negative adjacencies in direction order, built by compactAdjacencies.
     */
    protected int[][]                     neighbours;

    protected final Map<String, Object>   parameters      = new HashMap<String, Object>();

    protected int                         cellCount;

    protected final Map<String, NamedDirections> namedDirections = new HashMap<String, NamedDirections>();

    protected final Map<String, Region>         regions          = new HashMap<String, Region>();

    // validDirections[cell] is the array of dirns in which the cell has an adjacency
    protected int[][]                           validDirections;

    /**
     * The index of each entry must match the NW..SW constants below, since setNamedDirections
     * names sets by these positions.
     */
    public Direction[] directions = null;

    /**
     * Direction indices; DIRN_NAMES, OPP and RADIALS are all indexed by these values.
     */
    private static final int NW                   = 0;
    private static final int N                    = 1;
    private static final int NE                   = 2;
    private static final int SE                   = 3;
    private static final int S                    = 4;
    private static final int SW                   = 5;
    protected static final int Up                   = 0;
    protected static final int Down                 = 1;
    private static final int[] ORIENTATIONS         = new int[] { Up, Down };
    // each radial follows whichever of the two given directions leads on to a cell
    private static final int[][] RADIALS            = new int[][] { { 0, 1 }, { 2, 3 }, { 2, 1 }, { 3, 4 }, { 0, 5 }, { 5, 4 } };
    private static final String[] DIRN_NAMES        = new String[] { "NW", "N", "NE", "SE", "S", "SW" };
    /**
     * OPP[d] is (d + 3) mod 6, pairing NW with SE, N with S and NE with SW.
     */
    private static final int[] OPP                  = new int[] { 3, 4, 5, 0, 1, 2 };

    public
    Triangle()
    {
        directions = new Direction[]{new Direction("NW",-1,0,1),new Direction("N",0,1,-1),new Direction("NE",0,0,1), new Direction("SE",1,0,-1), new Direction("S",0,-1,1), new Direction("SW",0,0,-1)};
    }
    
    @Override
    public void init(Object resolver, Object mgl)
    {
        setDimensions(mgl);
        deadCells = new boolean[cellCount];
        int[] dead = JSONUtilities.findIntArray(mgl,"deadCells");
        System.out.println("Triangle found the following dead cells: " + Arrays.toString(dead));
        if (dead!=null)
        {
            for (int d : dead)
            {
                // An id outside 0..cellCount−1 in the list throws ArrayIndexOutOfBoundsException
                // here.
                deadCells[d] = true;
            }
        }
        // Must follow the dead-cell marking, since radial building reads deadCells.
        setAdjacencies();
        // Dead cells are unlinked before cells and neighbour lists are built, so those see the cut
        // links; radials were worked out with dead cells already marked, so they stop at them.
        if (dead!=null)
        {
            for (int d : dead)
            {
                unlink(d);
            }
        }
        setCells();
        compactAdjacencies();
        identifyLiveCells();
        setNamedDirections();
    }

    protected void identifyLiveCells()
    {
        // Collects live ids in ascending order into a full-size buffer, then trims it to the count
        // found.
        int[] temp = new int[deadCells.length];
        int count = 0;
        for (int cell=0;cell<deadCells.length;cell++)
        {
            if (!deadCells[cell]) temp[count++]=cell;
        }
        liveCells = Arrays.copyOf(temp, count);
    }

    protected void unlink(int cellId)
    {
        deadCells[cellId]=true;
        // Clears every link of the cell and, for each former neighbour, the entry pointing back,
        // so no cell keeps a link into a dead one.
        for (int d=0;d<numDirections();d++)
        {
            int temp = adjacencies[cellId][d];
            if (temp>=0) 
            {
                adjacencies[cellId][d] = -1;
                // Scanning all directions of the neighbour finds the back-link whichever direction
                // holds it.
                for (int od=0;od<numDirections();od++)
                {
                    if (adjacencies[temp][od]==cellId) adjacencies[temp][od] = -1;
                }
            }
                
        }
    }
    
    protected void compactAdjacencies()
    {
        // Runs after unlink, so dead cells end up with empty neighbour and direction lists.
        neighbours = new int[adjacencies.length][];
        for (int cell=0;cell<adjacencies.length;cell++)
        {
            int[] ncells = new int[adjacencies[cell].length];
            int count = 0;
            for (int n:adjacencies[cell])
            {
                if (n>=0) ncells[count++] = n;
            }
            neighbours[cell] = Arrays.copyOf(ncells, count);
        }
        validDirections = new int[adjacencies.length][];
        for (int cell=0;cell<adjacencies.length;cell++)
        {
            int[] dirns = new int[adjacencies[cell].length];
            int count = 0;
            for (int i=0;i<adjacencies[cell].length;i++)
            {
                if (adjacencies[cell][i]>=0) dirns[count++] = i;
            }
            validDirections[cell] = Arrays.copyOf(dirns, count);
        }
    }
    
    protected void setCells()
    {
        this.cells = new Cell[adjacencies.length];

        int ROWS = dimensions[1];
        int COLS = dimensions[0];
        String[] oNames = new String[]{"U","D"};
        for (int row = 0; row < ROWS; ++row)
        {
            for (int col = 0; col < COLS; ++col)
            {
                for (int orientation:ORIENTATIONS)
                {
                    int cell = toCell(col, row, orientation);
                    // gridPos is {col, row, orientation}, which cellOrientation reads back.
                    cells[cell] = new Cell(cell, generateCellDescription(col, row,oNames[orientation]), adjacencies[cell], null,
                            new int[] { col, row, orientation },
                            null, deadCells[cell], null);
                }
            }
        }
        int count = 0;
        for (Cell c:cells)
        {
            if (c==null) System.out.println("Null cell found at index " + count);
            else namedCells.put(c.label, c);
            count++;
        }
    }

    protected String generateCellDescription(int col, int row, String orientation)
    {
        // Columns past 25 take two letters: column 26 gives "aa" and 27 gives "ab"; col 2, row 0,
        // "U" gives "c1U".
        if (col < 26)
        {
            return "" + (char) ('a' + col) + (1 + row)+ orientation;
        } else
        {
            return "" + (char) ('a' + (col / 26) - 1) + (char) ('a' + (col % 26)) + (1 + row)+ orientation;
        }
    }

    /**
     * 
     * @param coords
     *            col, row and orientation, or null
     * @return cellId, or -1 if off the grid
     */
    protected int toCell(int... coords)
    {
        if (coords==null) return -1;
        int ROWS = dimensions[1];
        int COLS = dimensions[0];
        if (coords[0] < 0 || coords[1] < 0 || coords[0] >= COLS || coords[1] >= ROWS)
        {
            return -1;
        }
        // Worked example with 6 columns: col 2, row 1, Down gives (6×1 + 2)×2 + 1 = 17.
        return (COLS * coords[1] + (coords[0]))*2+coords[2];
    }

    protected void setAdjacencies()
    {
        
        adjacencies = new int[cellCount][numDirections()];
        int ROWS = dimensions[1];
        int COLS = dimensions[0];
        for (int row = 0; row < ROWS; ++row)
        {
            for (int col = 0; col < COLS; ++col)
            {
                for (int orientation:ORIENTATIONS)
                {
                    int cell = toCell(col,row,orientation);                
                    for (int dirn = 0; dirn<numDirections(); dirn++)
                    {
                        // nextGridPos returns null for the three directions this orientation
                        // lacks, and toCell maps null to -1.
                        int[] nextGridPos = nextGridPos(new int[]{col,row,orientation}, dirn);
                        int nextCell = toCell(nextGridPos);
                        adjacencies[cell][dirn] = nextCell;
                    }
                }
            }
        }
        // Every two steps along a ray move at least one column or row, so twice the larger
        // dimension holds any ray.
        int MAX = Math.max(dimensions[0], dimensions[1]) * 2;
        radials = new int[cellCount][numDirections()][];
        for (int cell = 0; cell < cellCount; cell++)
        {
            for (int d = 0; d < numDirections(); d++)
            {
                int[] r = RADIALS[d];
                if (r != null)
                {
                    int[] ray = new int[MAX];
                    int count = 0;
                    // Only one of the pair can hold a link for a given orientation, so max picks
                    // the real next cell, and the ray ends when both are -1 or at a dead cell.
                    for (int ncell = Math.max(adjacencies[cell][r[0]], adjacencies[cell][r[1]]); ncell >= 0
                            && !deadCells[cell] && !deadCells[ncell]; ncell = Math
                            .max(adjacencies[ncell][r[0]], adjacencies[ncell][r[1]]))
                    {
                        ray[count++] = ncell;
                    }
                    // A dead start cell gets an empty ray, because the loop test fails at once.
                    radials[cell][d] = Arrays.copyOf(ray, count);
                }
            }
        }
    }

    public static int[] nextGridPos(int[] coords, int dirn)
    {
      int col = coords[0];
      int row = coords[1];
      int orientation = coords[2];
      // Links are mutual through opposite directions: Up(c, r) NE reaches Down(c, r), whose SW
      // leads back, and Up(c, r) NW reaches Down(c−1, r), whose SE leads back.
      if (orientation==0)
      {
          switch (dirn)
          {
            case NW:  return new int[] {col-1,row,Down};
            case NE:  return new int[] {col,row,Down};
            case S:   return new int[] {col,row-1,Down};
          }
      }
      else
      {
          switch (dirn)
          {
            case N:   return new int[] {col,row+1,Up};
            case SE:  return new int[] {col+1,row,Up};
            case SW:  return new int[] {col,row,Up};
          }          
      }
      return null;
    }

    protected void setDimensions(Object mgl)
    {        
        Map<String, Object> defaults = mglDefaults();
        int size = (int) JSONUtilities.findLong(mgl, "size", defaults);
        defaults.put("rows", size);
        defaults.put("cols", size);
        
        int rows = (int) JSONUtilities.findLong(mgl, "rows", defaults);
        int cols = (int) JSONUtilities.findLong(mgl, "cols", defaults);
        parameters.put("rows", rows);
        parameters.put("cols", cols);
        parameters.put("size", size);
        // Columns come first, and toCell, setCells and setAdjacencies all read the array that way.
        dimensions = new int[] { cols, rows };
        // Two triangles per grid position, so a 6×6 grid has 72 cells.
        cellCount = 2;
        for (int d:dimensions)
        {
            cellCount *= d;
        }
    }

    @Override
    public String describeMe()
    {
        return "Triangular {3,6} topology";
    }
    
    @Override
    public Map<String, Object> mglDefaults()
    {
        Map<String, Object> defaults = new HashMap<String, Object>();
        defaults.put("size", 6);
        // setDimensions replaces these "@size" entries with the size it found before looking up
        // rows and cols.
        defaults.put("rows", "@size");
        defaults.put("cols", "@size");
        return defaults;
    }

    @Override
    public int numDirections()
    {
        return 6;
    }

    @Override
    public String directionName(int direction)
    {
        return DIRN_NAMES[direction];
    }

    @Override
    public int opp(int direction)
    {
        return OPP[direction];
    }

    @Override
    public NamedDirections findDirections(String s)
    {
        return namedDirections.get(s);
    }

    @Override
    public Map<String, Region> namedRegions()
    {
        return null;
    }

    @Override
    public Region findRegion(String s)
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
        return adjacencies;
    }

    @Override
    public int[][] neighbours()
    {
        return neighbours;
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

    @Override
    public int cellCount()
    {
        return cellCount;
    }

    @Override
    public String cellToDescription(int cell)
    {
        // Out-of-range ids, missing cells and dead cells all read as "Off".
        if (cell<0||cell>=cells.length||cells[cell]==null || cells[cell].isDead) return "Off";
        return cells[cell].label;
    }

    @Override
    public Cell descriptionToCell(String cellName)
    {
        return namedCells.get(cellName);
    }

    @Override
    public Cell getCell(int cellId)
    {
        return cells[cellId];
    }

    @Override
    public int calcCellId(int... coords)
    {
        return toCell(coords[0],coords[1],coords[2]);
    }

    @Override
    public int[] dimensions()
    {
        return dimensions;
    }
    
    @Override
    public boolean[] deadCells()
    {
        return deadCells;
    }

    @Override
    public int maxPossibleLine(int cell, int... dirns)
    {
        // With no directions given the result stays Integer.MIN_VALUE; a null radial counts as
        // length 0.
        int max = Integer.MIN_VALUE;
        for (int d : dirns)
        {
            max = Math.max(max, radials[cell][d] == null ? 0 : radials[cell][d].length);
        }
        return max;
    }

    @Override
    public boolean onBoard(int... coords)
    {
        // calcCellId goes through toCell, so coordinates off the grid give -1 instead of an index
        // error.
        int cell = calcCellId(coords);
        if (cell==-1) return false;
        return !cells[cell].isDead;
    }
    
    public int cellOrientation(int cell)
    {
        int[] coords = cells[cell].gridPos;
        return coords[2]==0?Up:Down;
    }

    protected void putNamedDirection(String name, int... dirns)
    {
        namedDirections.put(name, new NamedDirections(name, Arrays.copyOf(dirns, dirns.length)));
    }

    protected void setNamedDirections()
    {
        for (int i = 0; i < directions.length; i++)
        {
            putNamedDirection(directions[i].name, i);
        }
        // After one single-direction set per name, "all" and "flat" both hold every one of the six
        // directions.
        int[] ds = new int[numDirections()];
        for (int i = 0; i < ds.length; i++)
        {
            ds[i] = i;
        }
        putNamedDirection("all", ds);
        putNamedDirection("flat", ds);
    }

	@Override
	public int[] liveCells()
	{
		// Filled by identifyLiveCells near the end of init, so this is null until init has run.
		return liveCells;
	}
}
