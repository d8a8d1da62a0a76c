package world.topology;

import aiai.core.utility.json.JSONUtilities;

import java.util.Map;

/**
 * A hexagonal board of hexes, optionally without its corner or centre cells.
 */
public class HexHex extends Hex
{
  /**
   * Remove corner cells.
   */
  private boolean isCornerless;

  /**
   * Remove centre cell.
   */
  private boolean isCentreless;

  @Override
  public void init(final Object resolver, final Object mgl)
    {
      // Read before super.init, because super.init calls setAdjacencies, which depends on these
      // flags.
      isCornerless = JSONUtilities.findBoolean(mgl, "cornerless", false);
      isCentreless = JSONUtilities.findBoolean(mgl, "centreless", false);
      super.init(resolver, mgl);
    }

  @Override
  protected void setDimensions(final Object mgl)
    {
      final Map<String, Object> defaults = mglDefaults();
      final int cellsPerSide = (int) JSONUtilities.findLong(mgl, "size", defaults);
      // A hex of side n spans 2n-1 rows and columns. For example, size 4 gives 7x7, which is 49
      // grid cells before trimming.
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

      // Only cells with lower <= col+row <= upper form the hexagon. For example, on 7x7 lower=3
      // and upper=9.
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

            // The six corners are the ends of the top and bottom rows, of the outer columns, and
            // of the diagonal bounds.
            final boolean isLL = closeness == lower;

            final boolean isUR = closeness == upper;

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

      // cellCount/2 is the centre only for odd square grids, such as 24 on a 7x7 grid.
      if (isCentreless)
        unlink(cellCount / 2);

    }

}
