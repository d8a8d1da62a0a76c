package world.topology;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Cell;
import aiai.core.world.topology.NamedDirections;
import aiai.core.world.topology.Region;
import aiai.core.world.topology.Topology;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The Cairo / basketweave topology. Each square of the grid is divided into two cells, so that one can make a grid that
 * looks like
 * <pre>
 *    |\|\|\|\|\
 *    |/|/|/|/|/
 *    |\|\|\|\|\
 *    |/|/|/|/|/
 * </pre> Thus there are two cells per square.
 */
public class Cairo implements Topology
{

  /**
   * The cells, indexed by cell id.
   */
  protected Cell[] cells;

  /**
   * For each cell, the neighbouring cell in each direction, or -1 where there is none.
   */
  protected int[][] adjacencies;

  /**
   * Same as {@link #adjacencies} but with all missing neighbours removed.
   */
  protected int[][] neighbours;

  /**
   * Each cell's line in a given direction. These are at most one cell long.
   */
  protected int[][][] radials;

  /**
   * The parameters that define a Cairo Board.
   */
  protected final Map<String, Object> parameters = new HashMap<String, Object>();

  /**
   * The number of cells 2*cols*rows.
   */
  protected int cellCount;

  /**
   * A lookup from names to cells. This is fully populated in {@link #setCells()}.
   */
  protected final Map<String, Cell> namedCells = new HashMap<String, Cell>();

  /**
   * The width and height of this board.
   */
  protected int[] dimensions;

  /**
   * The deleted cells.
   */
  boolean[] deadCells;

  /**
   * the live cells array.
   */
  protected int[] liveCells;

  @Override
  public void init(final Object resolver, final Object mgl)
    {
      // Sets dimensions and cellCount first; every array built below is sized from cellCount.
      setDimensions(mgl);

      // All cells start live; only the ids listed under "deadCells" are marked dead by unlink
      // below.
      deadCells = new boolean[cellCount];

      final int[] dead = JSONUtilities.findIntArray(mgl, "deadCells");
      System.out.println("Cairo found the following dead cells: " + Arrays.toString(dead));

      // Adjacencies must exist before unlinking, because unlink clears links in both directions
      // through this table.
      setAdjacencies();

      // No "deadCells" entry in the MGL means a full board.
      if (dead != null)
        for (final int cell : dead)
          unlink(cell);

      // Cells are built after unlinking so that each Cell gets the pruned adjacency row and its
      // dead flag.
      setCells();

      // Compacting runs last so that neighbours never lists a dead cell or a -1 entry.
      compactAdjacencies();

      identifyLiveCells();
    }

  /**
   * Eliminates a cell.
   *
   * @param cellId
   *          The id of the cell.
   */
  private void unlink(final int cellId)
    {
      // Marks the cell dead and cuts every link to and from it. Neighbours keep their other links.
      // Unlinking the same cell twice does nothing more.
      deadCells[cellId] = true;
      for (int d = 0; d < numDirections(); ++d)
        {
          final int temp = adjacencies[cellId][d];
          if (temp >= 0)
            {
              adjacencies[cellId][d] = -1;
              // Links are not always mirrored in the same direction index, so every slot of the
              // neighbour is searched for this cell.
              for (int od = 0; od < numDirections(); ++od)
                if (adjacencies[temp][od] == cellId)
                  adjacencies[temp][od] = -1;
            }
        }

    }

  protected void identifyLiveCells()
    {
      // Sized for the worst case of no dead cells, then trimmed to the live count. With no live
      // cells the result is an empty array.
      final int[] temp = new int[deadCells.length];
      int count = 0;

      for (int cell = 0; cell < deadCells.length; ++cell)
        if (!deadCells[cell])
          temp[count++] = cell;

      liveCells = Arrays.copyOf(temp, count);
    }

  /**
   * Create the compact neighbour array.
   */
  protected void compactAdjacencies()
    {
      // Each row keeps the direction order of adjacencies with the -1 slots removed, so an index
      // here is not a direction.
      neighbours = new int[adjacencies.length][];
      for (int cell = 0; cell < adjacencies.length; ++cell)
        {
          final int[] ncells = new int[adjacencies[cell].length];
          int count = 0;
          for (final int n : adjacencies[cell])
            if (n >= 0)
              ncells[count++] = n;
          neighbours[cell] = Arrays.copyOf(ncells, count);
        }
    }

  protected void setCells()
    {
      this.cells = new Cell[adjacencies.length];
      final int ROWS = dimensions[1];
      final int COLS = dimensions[0];

      // Two cells per grid square, using the adjacencies already computed.
      for (int row = 0; row < ROWS; ++row)
        for (int col = 0; col < COLS; ++col)
          {
            // Ids follow toCell: two consecutive ids per square. For example, on a 6-wide board
            // square (2,1) gives cells 16 and 17.
            final int c1 = toCell(col, row, 0);
            final int c2 = toCell(col, row, 1);

            // Squares whose column and row parity match hold a S/N pair. The others hold a W/E
            // pair. This matches cellOrientation.
            if ((col & 1) == (row & 1))
              {
                // lights
                cells[c1] = new Cell(c1, generateCellDescription(col, row, "S"), adjacencies[c1], null, new int[]
                  {col, row, 0}, null, deadCells[c1], null);
                cells[c2] = new Cell(c2, generateCellDescription(col, row, "N"), adjacencies[c2], null, new int[]
                  {col, row, 1}, null, deadCells[c2], null);
              }
            else
              {
                cells[c1] = new Cell(c1, generateCellDescription(col, row, "W"), adjacencies[c1], null, new int[]
                  {col, row, 0}, null, deadCells[c1], null);
                cells[c2] = new Cell(c2, generateCellDescription(col, row, "E"), adjacencies[c2], null, new int[]
                  {col, row, 1}, null, deadCells[c2], null);
              }
          }

      // And build the named cells.
      int count = 0;
      for (final Cell c : cells)
        {
          if (c != null)
            namedCells.put(c.label, c);
          else
            System.out.println("Null cell found at index " + count);
          ++count;
        }
    }

  /**
   * Columns from 26 up get two letters. For example, col 27 gives "ab", so row 0 with "N" becomes
   * "ab1N". Rows are 1-based in labels.
   */
  protected String generateCellDescription(final int col, final int row, final String orientation)
    {
      if (col < 26)
        return "" + (char) ('a' + col) + (1 + row) + orientation;
      else
        return "" + (char) ('a' + col / 26 - 1) + (char) ('a' + col % 26) + (1 + row) + orientation;
    }

  /**
   * Converts grid coordinates into a cell id.
   *
   * @param col
   * @param row
   * @param orientation
   *          Which of the two cells in the square, 0 or 1.
   * @return The cell id, or -1 if the position is off the board.
   */
  private int toCell(final int col, final int row, final int orientation)
    {
      final int ROWS = dimensions[1];
      final int COLS = dimensions[0];
      // Off-board coordinates map to -1. This is how setAdjacencies marks edge cells as having no
      // neighbour in a direction.
      if (col < 0 || row < 0 || col >= COLS || row >= ROWS)
        return -1;

      // Row-major squares with two cells each. For example, COLS=6, (3,2,1) gives (12+3)*2+1 = 31.
      return (COLS * row + col) * 2 + orientation;
    }

  /**
   * The default array to return when there is no adjacent cell in a direction.
   */
  private static final int[] EMPTY = new int[0];

  /**
   * The Direction of North.
   */
  public static final int N = 0;

  /**
   * The Direction of East.
   */
  public static final int E = 1;

  /**
   * The Direction of South.
   */
  public static final int S = 2;

  /**
   * The Direction of West.
   */
  public static final int W = 3;

  /**
   * Will create the adjacency matrix and the one-cell radials, using {@link #nextGridPos(int[], int)} for each of the
   * five directions of every cell.
   */
  protected void setAdjacencies()
    {
      // Slot 4 is the extra "stretch" direction, so each cell has five possible neighbours.
      adjacencies = new int[cellCount][numDirections()];

      final int ROWS = dimensions[1];
      final int COLS = dimensions[0];

      for (int row = 0; row < ROWS; ++row)
        for (int col = 0; col < COLS; ++col)
          for (int orientation = 0; orientation <= 1; ++orientation)
            {

              final int cell = toCell(col, row, orientation);

              // Every nextGridPos case for dirn 0-4 returns a position, so the null it returns for
              // other directions is never reached from here.
              for (int dirn = 0; dirn < 5; ++dirn)
                {
                  final int[] nextGridPos = nextGridPos(new int[]
                    {col, row, orientation}, dirn);

                  final int nextCell = toCell(nextGridPos[0], nextGridPos[1], nextGridPos[2]);
                  adjacencies[cell][dirn] = nextCell;
                }
            }

      // Each radial is either empty or the single adjacent cell. This is why maxPossibleLine
      // returns 1.
      radials = new int[cellCount][numDirections()][];
      for (int cell = 0; cell < cellCount; ++cell)
        for (int d = 0; d < numDirections(); ++d)
          radials[cell][d] = adjacencies[cell][d] == -1 ? EMPTY
              : new int[]
                {adjacencies[cell][d]};
    }

  /**
   * Moves a position in the given direction, returning the next position.
   *
   * @param coords
   *          The set of coordinates to be moved: col, row and orientation.
   * @param dirn
   *          The direction of movement.
   * @return A new set of coordinates, or null for an unknown direction.
   */
  public static int[] nextGridPos(final int[] coords, final int dirn)
    {
      final int col = coords[0];
      final int row = coords[1];
      final int orientation = coords[2];
      // Neighbour offsets depend on square parity and on which half of the square the cell is. The
      // four branches must stay consistent with each other for links to be mutual.
      if ((col & 1) == (row & 1))
        {
          // Light square case
          if (orientation == 0)
            switch (dirn)
              {
              case N:
                return new int[]
                  {col, row, 1};
              case E:
                return new int[]
                  {col + 1, row, 0};
              case S:
                return new int[]
                  {col, row - 1, 1};
              case W:
                return new int[]
                  {col, row - 1, 0};
              case 4: // stretch
                return new int[]
                  {col - 1, row, 1};
              default:
                break;
              }
          else
            switch (dirn)
              {
              case N:
                return new int[]
                  {col, row + 1, 0};
              case E:
                return new int[]
                  {col, row + 1, 1};
              case S:
                return new int[]
                  {col + 1, row, 0};
              case W:
                return new int[]
                  {col, row, 0};
              case 4: // stretch
                return new int[]
                  {col - 1, row, 1};
              default:
                break;
              }
        }
      else
        if (orientation == 0) // Dark square case
          switch (dirn)
            {
            case N:
              return new int[]
                {col - 1, row, 1};
            case E:
              return new int[]
                {col, row + 1, 0};
            case S:
              return new int[]
                {col, row, 1};
            case W:
              return new int[]
                {col, row - 1, 1};
            case 4: // stretch
              return new int[]
                {col - 1, row, 0};
            default:
              break;
            }
        else
          {
            // orientation=1
            switch (dirn)
              {
              case N:
                return new int[]
                  {col, row + 1, 0};
              case E:
                return new int[]
                  {col + 1, row, 1};
              case S:
                return new int[]
                  {col + 1, row, 0};
              case W:
                return new int[]
                  {col, row - 1, 1};
              case 4: // stretch
                return new int[]
                  {col, row, 0};
              default:
                break;
              }
          }

      return null;
    }

  /**
   * Figure out how big the board should be, and set the dimensions array and cell count.
   *
   * @param mgl
   *          The MGL with hinting.
   */
  protected void setDimensions(final Object mgl)
    {
      final Map<String, Object> defaults = mglDefaults();
      // "size" is the fallback for both "rows" and "cols", so the defaults are overwritten with
      // the resolved size before those two are looked up.
      final int size = (int) JSONUtilities.findLong(mgl, "size", defaults);
      defaults.put("rows", size);
      defaults.put("cols", size);
      final int rows = (int) JSONUtilities.findLong(mgl, "rows", defaults);
      final int cols = (int) JSONUtilities.findLong(mgl, "cols", defaults);
      parameters.put("rows", rows);
      parameters.put("cols", cols);
      parameters.put("size", size);
      dimensions = new int[]
        {cols, rows};
      // Starts at 2 because each square holds two cells. For example, the default 6x6 board gives
      // 72 cells.
      cellCount = 2;
      for (final int dim : dimensions)
        cellCount *= dim;
    }

  @Override
  public String describeMe()
    {
      return "Cairo / Basketweave topology";
    }

  @Override
  public Map<String, Object> mglDefaults()
    {
      final Map<String, Object> defaults = new HashMap<String, Object>();
      defaults.put("size", 6);
      defaults.put("rows", "@size");
      defaults.put("cols", "@size");
      return defaults;
    }

  @Override
  public int numDirections()
    {
      return 5; // NESW plus a stretch direction.
    }

  @Override
  public String directionName(final int direction)
    {
      // Direction indices do not mean the same thing on every cell, so no direction names,
      // opposites or named regions are offered.
      throw new UnsupportedOperationException("Cairo boards don't have a consistent coordinate system.");
    }

  @Override
  public int opp(final int direction)
    {
      throw new UnsupportedOperationException("Cairo boards don't have a consistent coordinate system.");
    }

  @Override
  public NamedDirections findDirections(final String name)
    {
      throw new UnsupportedOperationException("Cairo boards don't have a consistent coordinate system.");
    }

  @Override
  public Map<String, Region> namedRegions()
    {
      throw new UnsupportedOperationException("Cairo boards don't have a consistent coordinate system.");
    }

  @Override
  public Region findRegion(final String name)
    {
      throw new UnsupportedOperationException("Cairo boards don't have a consistent coordinate system.");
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
      throw new UnsupportedOperationException("Cairo boards don't have a consistent coordinate system.");
    }

  @Override
  public int cellCount()
    {
      return cells.length;
    }

  @Override
  public String cellToDescription(final int cell)
    {
      // Dead, out-of-range and unbuilt cells all report as "Off".
      if (cell < 0 || cell >= cells.length || cells[cell] == null || cells[cell].isDead)
        return "Off";

      return cells[cell].label;
    }

  @Override
  public Cell descriptionToCell(final String cellName)
    {
      return namedCells.get(cellName);
    }

  @Override
  public Cell getCell(final int cellId)
    {
      return cells[cellId];
    }

  @Override
  public int calcCellId(final int... coords)
    {
      return toCell(coords[0], coords[1], coords[2]);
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
  public int maxPossibleLine(final int cellId, final int... directions)
    {
      // It's always 1 since radial lines are a single cell.
      return 1;
    }

  @Override
  public boolean onBoard(final int... coords)
    {
      // The coordinates are not range-checked for orientation, so only 0 or 1 gives a meaningful
      // id.
      final int cell = calcCellId(coords);
      if (cell == -1)
        return false;

      return !cells[cell].isDead;
    }

  public int cellOrientation(final int cell)
    {
      final int[] coords = cells[cell].gridPos;
      // Reads the same parity rule as setCells to recover the S/N or W/E label letter from grid
      // coordinates.
      if ((coords[0] & 1) == (coords[1] & 1))
        return coords[2] == 0 ? S : N;

      return coords[2] == 0 ? W : E;
    }

  @Override
  public int[] liveCells()
    {
      return liveCells;
    }
}
