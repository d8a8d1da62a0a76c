/*
 * Builds a hexagonal board on a rhombic grid of cols by rows cells, with six orthogonal, six
 * diagonal and twelve knight directions per cell. setDimensions sizes the grid from the size
 * parameter. setAdjacencies then trims the rhombus to a hexagon by unlinking cells outside a band
 * of col+row sums, and can also unlink the six corners and the centre. opp() looks up the opposite
 * direction in OPP_DIRNS, and worldCoords projects grid positions onto a square screen.
 */
package world.topology;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Direction;

import java.util.Map;

/**
 * A hexagonal board with orthogonal, diagonal and knight directions.
 */
public class ChessHex extends BaseTopology
{
  /**
   * Opposite of each direction index: orthogonals and diagonals pair with the index three away in
   * their group of six, and knights pair with the index six away. Index 3 (SE) keeps its default
   * 0, which is NW.
   */
  private static final int[] OPP_DIRNS;
  static
    {
      OPP_DIRNS = new int[24];
      OPP_DIRNS[0] = 3;
      OPP_DIRNS[1] = 4;
      OPP_DIRNS[2] = 5;
      OPP_DIRNS[4] = 1;
      OPP_DIRNS[5] = 2;
      OPP_DIRNS[6] = 9;
      OPP_DIRNS[7] = 10;
      OPP_DIRNS[8] = 11;
      OPP_DIRNS[9] = 6;
      OPP_DIRNS[10] = 7;
      OPP_DIRNS[11] = 8;
      OPP_DIRNS[12] = 18;
      OPP_DIRNS[13] = 19;
      OPP_DIRNS[14] = 20;
      OPP_DIRNS[15] = 21;
      OPP_DIRNS[16] = 22;
      OPP_DIRNS[17] = 23;
      OPP_DIRNS[18] = 12;
      OPP_DIRNS[19] = 13;
      OPP_DIRNS[20] = 14;
      OPP_DIRNS[21] = 15;
      OPP_DIRNS[22] = 16;
      OPP_DIRNS[23] = 17;
    }
  /**
   * These indices follow the order of the directions array built in the constructor; indices 12 to
   * 23 are the knight moves and have no constants.
   */
  public static final int NW = 0;
  public static final int NE = 1;
  public static final int E = 2;
  public static final int SE = 3;
  public static final int SW = 4;
  public static final int W = 5;
  public static final int NN = 6;
  public static final int ENE = 7;
  public static final int ESE = 8;
  public static final int SS = 9;
  public static final int WSW = 10;
  public static final int WNW = 11;

  /**
   * Remove corner cells.
   */
  private boolean isCornerless;

  /**
   * Remove centre cell.
   */
  private boolean isCentreless;

  public ChessHex()
    {
      // Each Direction holds a name and a column and row offset. A diagonal is the sum of two
      // neighbouring orthogonals, e.g. NN = NW + NE = (-1,2), and a knight move is the sum of its
      // three named steps, e.g. NW-NW-W = (-3,2).
      directions = new Direction[]
        {
            // first the orthogonals
            new Direction("NW", -1, 1), new Direction("NE", 0, 1), new Direction("E", 1, 0), new Direction("SE", 1, -1),
            new Direction("SW", 0, -1), new Direction("W", -1, 0),

            // then the diagonals
            new Direction("NN", -1, 2), new Direction("ENE", 1, 1), new Direction("ESE", 2, -1),
            new Direction("SS", 1, -2), new Direction("WSW", -1, -1), new Direction("WNW", -2, 1),

            new Direction("NW-NW-W", -3, 2), new Direction("NW-NW-NE", -2, 3), new Direction("NE-NE-NW", -1, 3),
            new Direction("NE-NE-E", 1, 2), new Direction("E-E-NE", 2, 1), new Direction("E-E-SE", 3, -1),
            new Direction("SE-SE-E", 3, -2), new Direction("SE-SE-SW", 2, -3), new Direction("SW-SW-SE", 1, -3),
            new Direction("SW-SW-W", -1, -2), new Direction("W-W-SW", -2, -1), new Direction("W-W-NW", -3, 1)};
    }

  @Override
  protected Direction[] extraDirections()
    {
      // No extra directions.
      return new Direction[0];
    }

  @Override
  protected double[] worldCoords(final int[] coords)
    {
      // This is the ugly bit where a hex is being mapped to a square screen.
      final double[] result = new double[coords.length];

      // The easy bit is Y since it is simple rows.
      result[1] = coords[1] * 2.0 / dimensions[1] - 1.0;

      // The max X is not an integer, it is the addition of all the cols and
      // partial cols.
      final double maxX = dimensions[0] + dimensions[1] * 0.5;

      // Each row shifts X by half a cell, so the position is col plus row/2, scaled by maxX into
      // -1 to 1. On a 9 by 9 board maxX is 13.5, and cell (0,0) maps to X = -1.
      result[0] = (coords[0] + .5 * coords[1]) * 2.0 / maxX - 1.0;

      return result;
    }

  @Override
  protected void setNamedDirections()
    {
      super.setNamedDirections();
      putNamedDirection("orthogonal", NW, NE, E, SE, SW, W);
      putNamedDirection("diagonal", NN, ENE, ESE, SS, WSW, WNW);
      putNamedDirection("knight", 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23);
    }

  @Override
  public void init(final Object resolver, final Object mgl)
    {
      // Both flags default to false. They are read before super.init because setAdjacencies
      // consults them.
      isCornerless = JSONUtilities.findBoolean(mgl, "cornerless", false);
      isCentreless = JSONUtilities.findBoolean(mgl, "centreless", false);
      super.init(resolver, mgl);
    }

  @Override
  public int opp(final int direction)
    {
      return OPP_DIRNS[direction];
    }

  @Override
  protected void setDimensions(final Object mgl)
    {
      final Map<String, Object> defaults = mglDefaults();
      final int cellsPerSide = (int) JSONUtilities.findLong(mgl, "size", defaults);
      // A side of n cells gives a grid 2n-1 wide, so size 5 gives 9 by 9, or 81 grid cells before
      // off-board ones are unlinked.
      defaults.put("rows", 2 * cellsPerSide - 1);
      defaults.put("cols", 2 * cellsPerSide - 1);
      final int rows = (int) JSONUtilities.findLong(mgl, "rows", defaults);
      final int cols = (int) JSONUtilities.findLong(mgl, "cols", defaults);
      parameters.put("rows", rows);
      parameters.put("cols", cols);
      parameters.put("size", cellsPerSide);
      dimensions = new int[]
        {cols, rows};
      cellCount = 1;
      for (final int dim : dimensions)
        cellCount *= dim;
    }

  @Override
  public void setAdjacencies()
    {
      // Do the standard adjacencies.
      super.setAdjacencies();

      // Cell ids are row*cols+col, so closeness is col+row. On a 9 by 9 grid lower is 4 and upper
      // is 12. The 10 cells whose sum is below 4 and the 10 whose sum is above 12 are unlinked,
      // leaving the 61 cells of a side-5 hex.
      final int lower = (dimensions[0] < dimensions[1] ? dimensions[0] : dimensions[1]) / 2;
      final int upper = dimensions[0] + dimensions[1] - lower - 2;

      // Invalidating the cells that will always be scattered around outside a
      // hex board.
      for (int cell = 0; cell < cellCount; ++cell)
        {
          // get the x and y back
          final int closeness = cell % dimensions[0] + cell / dimensions[0];

          // if this value is outside the main diagonals, it's off board.
          if (closeness < lower || closeness > upper)
            {
              unlink(cell);
              System.out.println("Unlinking " + cell);
            }
        }

      if (isCornerless)
        for (int cell = 0; cell < cellCount; ++cell)
          {

            final int row = cell / dimensions[0];
            final int col = cell % dimensions[0];
            final int closeness = col + row;

            final boolean isTop = row == dimensions[1] - 1;

            final boolean isBot = row == 0;

            // These are the points in the corners
            final boolean isUL = col == 0;

            final boolean isLR = col == dimensions[0] - 1;

            final boolean isLL = closeness == lower;

            final boolean isUR = closeness == upper;

            // These six tests pick the hexagon's corners. On a 9 by 9 grid they are (col,row)
            // (4,0) and (8,0) on the bottom row, (0,8) and (4,8) on the top row, and the side tips
            // (0,4) and (8,4).
            boolean isCorner = isTop && (isUL || isUR);
            isCorner |= isBot && (isLL || isLR);
            isCorner |= isLL && isUL;
            isCorner |= isLR && isUR;
            if (isCorner)
              {
                System.out.println("Unlinking corner cell " + cell);
                unlink(cell);
              }
          }

      // With odd cols and rows, cellCount/2 is the middle id: on 9 by 9 it is 40, which is row 4,
      // col 4.
      if (isCentreless)
        unlink(cellCount / 2);

    }

}
