/*
 * Builds a board with no grid from structured data that lists named cells and directed links
 * between them. init reads the cells, assigns ids in list order and turns each link entry into
 * forward and back moves. It then derives the adjacency, neighbour and radial tables and each
 * cell's relative position, and the accessors hand those tables out as built. init must run before
 * any accessor, since until then the cell and adjacency tables are null. Grid queries such as
 * calcCellId and onBoard throw, and region and direction-set lookups return null.
 */
package world.topology;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Cell;
import aiai.core.world.topology.CellBuilder;
import aiai.core.world.topology.NamedDirections;
import aiai.core.world.topology.Region;
import aiai.core.world.topology.Topology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnyOldTopology implements Topology
{

  protected int cellCount;
  /**
   * adjacencies[cell][dirn] holds the target cell id, or -1 when no link leaves in that direction.
   */
  protected int[][] adjacencies;
  /**
   * Holds, for each cell, only the linked targets in direction order, with the -1 entries removed.
   */
  protected int[][] neighbours;

  protected String[] cellNames;
  protected Cell[] cells;
  protected boolean[] deadCells;
  protected int[] liveCells;
  protected final Map<String, Cell> namedCells = new HashMap<>();

  /**
   * One more than the largest x and y seen across cells; it grows as toCell reads each cell.
   */
  protected int[] dimensions = new int[2];

  private int[][][] radials;

  private List<String> directions = new ArrayList<>();

  @Override
  public void init(Object resolver, Object mgl)
  {
    Map<String, Object> defaults = mglDefaults();

    List<CellBuilder> cellList = new ArrayList<>();
    Map<String, CellBuilder> cellMap = new HashMap<>();
    List<Object> locations = JSONUtilities.findList(mgl, "cells", defaults);
    for (Object o : locations)
    {
      // Ids follow the order of the cells list; a repeated label replaces the earlier builder in
      // cellMap, so links that use that label reach the later cell.
      CellBuilder cb = toCell((Map<String, Object>) o);
      cb.setCellId(cellList.size());
      cellList.add(cb);
      cellMap.put(cb.getLabel(), cb);
    }

    List<String[]> linkList = new ArrayList<>();
    List<Object> links = JSONUtilities.findList(mgl, "links", defaults);
    for (Object o : links)
    {
      addLinks(linkList, (Map<String, Object>) o);
    }

    // Direction names are gathered in a HashSet, so direction indices follow the set's iteration
    // order, not the order of the input.
    Set<String> directionNames = new HashSet<>();
    for (String[] l : linkList)
    {
      directionNames.add(l[0]);
    }

    directions.addAll(directionNames);

    adjacencies = new int[cellList.size()][directions.size()];
    for (int[] row : adjacencies)
    {
      Arrays.fill(row, -1);
    }
    for (String[] l : linkList)
    {
      try
      {
        int dirn = directions.indexOf(l[0]);
        // An unknown label makes the map lookup yield null and the call fails; the exception is
        // caught and the link is reported and skipped. A later link with the same direction and
        // start overwrites an earlier one.
        int from = cellMap.get(l[1]).getCellId();
        int to = cellMap.get(l[2]).getCellId();
        adjacencies[from][dirn] = to;
      }
      catch (Exception e)
      {
        System.out.println("!Link " + Arrays.toString(l) + " error - " + e.getMessage());
      }
    }
    neighbours = new int[cellList.size()][];
    for (int cell = 0; cell < adjacencies.length; cell++)
    {
      neighbours[cell] = stripOff(adjacencies[cell]);
    }

    cells = new Cell[cellList.size()];
    cellNames = new String[cellList.size()];
    for (CellBuilder cell : cellList)
    {
      cell.setNbors(adjacencies[cell.getCellId()]);

      // Positions are scaled by dimensions, which are complete only once all cells have been read
      // above; with x values 0 to 3, dimensions[0] is 4 and x 3 maps to 0.75.
      double[] worldPos = { cell.getGridPos()[0] / (double) dimensions[0], cell.getGridPos()[1] / (double) dimensions[1] };
      cell.setWorldPos(worldPos);
      cells[cell.getCellId()] = cell.toCell();
      cellNames[cell.getCellId()] = cell.getLabel();
      namedCells.put(cell.getLabel(), cells[cell.getCellId()]);
    }

    // Follow each direction from each cell until it runs off the board or returns to the start
    radials = new int[adjacencies.length][numDirections()][];
    // Shared scratch buffer; a run never exceeds the cell count, since the walk stops on reaching
    // a cell already visited.
    int[] slides = new int[adjacencies.length];
    for (int cell = 0; cell < adjacencies.length; cell++)
    {
      for (int d = 0; d < adjacencies[cell].length; d++)
      {
        if (adjacencies[cell][d] < 0)
        {
          // No neighbour in this direction
          radials[cell][d] = new int[0];
        }
        else
        {
          // For links A to B to C in one direction, A's radial in that direction is [B, C]; on a
          // ring the walk stops before it repeats the start.
          int count = 0;
          int pos = adjacencies[cell][d];
          boolean[] seen = new boolean[adjacencies.length];
          // Stops on running off the board, getting back to the start or reaching a cell already visited.
          while (pos != -1 && pos != cell && !seen[pos])
          {
            seen[pos] = true;
            slides[count++] = pos;
            pos = adjacencies[pos][d];
          }
          radials[cell][d] = Arrays.copyOf(slides, count);
        }
      }
    }

    // Index the live cells
    cellCount = cells.length;
    // A freshly allocated array is all false, so every cell counts as live and liveCells lists
    // every id in order.
    deadCells = new boolean[cellCount];
    int[] temp = new int[deadCells.length];
    int count = 0;
    for (int cell = 0; cell < deadCells.length; cell++)
    {
      if (!deadCells[cell])
      {
        temp[count++] = cell;
      }
    }
    liveCells = Arrays.copyOf(temp, count);

  }

  /**
   * Compacts an adjacency row by dropping its -1 entries; a row like [-1, 4, -1, 7] yields [4, 7].
   */
  private static int[] stripOff(int[] adj)
  {
    int[] temp = new int[adj.length];
    int pos = 0;
    for (int cell : adj)
    {
      if (cell >= 0)
      {
        temp[pos++] = cell;
      }
    }
    return Arrays.copyOf(temp, pos);
  }

  private static void addLinks(List<String[]> linkList, Map<String, Object> mgl)
  {
    // Each link entry can add two directed moves: fwd names the from-to move and back names the
    // to-from move; a missing or empty name adds nothing for that side.
    String[] fwdLink = { JSONUtilities.findString(mgl, "fwd", ""), JSONUtilities.findString(mgl, "from", ""), JSONUtilities.findString(mgl, "to", "") };
    if (!fwdLink[0].isEmpty())
    {
      linkList.add(fwdLink);
    }
    String[] bckLink = { JSONUtilities.findString(mgl, "back", ""), JSONUtilities.findString(mgl, "to", ""), JSONUtilities.findString(mgl, "from", "") };
    if (!bckLink[0].isEmpty())
    {
      linkList.add(bckLink);
    }
  }

  /**
   * Make the simple cell structure. We do not work out neighbours at this point, as ordering is important, so we need to
   * place the direction list first
   *
   * @param mgl The structured data
   * @return Cell structure as required
   */
  private CellBuilder toCell(Map<String, Object> mgl)
  {
    CellBuilder cb = new CellBuilder();

    String label = JSONUtilities.findString(mgl, "label", "???");
    cb.setLabel(label);

    // Missing coordinates default to -1, which leaves dimensions unchanged because -1 + 1 is 0.
    int[] gridPos = { JSONUtilities.findInt(mgl, "x", -1), JSONUtilities.findInt(mgl, "y", -1) };
    cb.setGridPos(gridPos);

    dimensions[0] = Math.max(dimensions[0], gridPos[0] + 1);
    dimensions[1] = Math.max(dimensions[1], gridPos[1] + 1);

    return cb;
  }

  @Override
  public String describeMe()
  {
    return JSONUtilities.stringObject(JSONUtilities.stringKV("type", "topology"),
                                      JSONUtilities.stringKV("name", this.getClass().getCanonicalName()),
                                      JSONUtilities.stringKV("directions", numDirections()),
                                      JSONUtilities.stringKV("initParams", JSONUtilities.objectDetail(mglDefaults())));
  }

  @Override
  public Map<String, Object> mglDefaults()
  {
    Map<String, Object> defaults = new HashMap<>();

    return defaults;
  }

  @Override
  public int numDirections()
  {
    return directions.size();
  }

  @Override
  public String directionName(int direction)
  {
    return directions.get(direction);
  }

  @Override
  public int opp(int direction)
  {
    // No opposite direction is known for any direction here, so this always reports -1.
    return -1;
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
    return new HashMap<>();
  }

  @Override
  public int[][] adjacencies()
  {
    // Returns the internal array itself, so any change a caller makes alters this topology.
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
    throw new UnsupportedOperationException("This topology does not have an underlying grid.");
  }

  @Override
  public int cellCount()
  {
    return cellCount;
  }

  @Override
  public String cellToDescription(int cell)
  {
    // Negative ids, such as the -1 used for a missing link, are described as Off.
    if (cell < 0) return "Off";
    return cellNames[cell];
  }

  @Override
  public Cell descriptionToCell(String cellName)
  {
    // Gives null for a name that no cell carries.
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
    throw new UnsupportedOperationException("This topology does not have an underlying grid.");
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
  public int maxPossibleLine(int cellId, int... dirns)
  {
    throw new UnsupportedOperationException("AnyOldTopology is not grid based");
  }

  @Override
  public boolean onBoard(int... coords)
  {
    throw new UnsupportedOperationException("AnyOldTopology is not grid based");
  }

  @Override
  public int[] liveCells()
  {
    return liveCells;
  }
}
