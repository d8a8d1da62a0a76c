/*
 * Models a stack of square layers, each one row and one column smaller than the layer below, with
 * cells numbered layer by layer and row-major within a layer. setDimensions reads rows, cols and
 * lvls, each defaulting to size. It then calls cellsAndLevels to fix each level's first id and the
 * total count, and setCoordinates to fill the id-to-coordinate table. calcCellId and calcCoords
 * depend on that same numbering. The constructor supplies eighteen directions, named sets group
 * them, and setRegions adds one region per level except the top one.
 */
package world.topology;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Direction;
import aiai.core.world.topology.Region;

import java.util.Arrays;
import java.util.Map;

public class SquarePyramidal extends BaseTopology {

  /**
   * Holds cellCount rows of {row, col, lvl}, indexed by cell id and filled by setCoordinates;
   * calcCoords returns these rows directly.
   */
  int[][] cellCoords;
  /**
   * First cell id of each level; for 3×3×3 it is {0, 9, 13}, since the levels hold 9, 4 and 1
   * cells.
   */
  protected int[] levelStarts;

  public SquarePyramidal() {
    // Entries 9 to 17 carry the numbers of entries 0 to 8 with every sign flipped, so entry i+9 is
    // the negation of entry i.
    directions = new Direction[18];
    directions[0] = new Direction("NW", -1, +1, 0);
    directions[1] = new Direction("N", 0, +1, 0);
    directions[2] = new Direction("NE", +1, +1, 0);
    directions[3] = new Direction("E", +1, 0, 0);
    directions[4] = new Direction("D", +1, +1, -2);
    directions[5] = new Direction("DNW", 0, +1, -1);
    directions[6] = new Direction("DNE", +1, +1, -1);
    directions[7] = new Direction("DSE", +1, 0, -1);
    directions[8] = new Direction("DSW", 0, 0, -1);

    directions[9] = new Direction("SE", +1, -1, 0);
    directions[10] = new Direction("S", 0, -1, 0);
    directions[11] = new Direction("SW", -1, -1, 0);
    directions[12] = new Direction("W", -1, 0, 0);
    directions[13] = new Direction("U", -1, -1, 2);
    directions[14] = new Direction("USE", 0, -1, 1);
    directions[15] = new Direction("USW", -1, -1, 1);
    directions[16] = new Direction("UNW", -1, 0, 1);
    directions[17] = new Direction("UNE", 0, 0, 1);
  }

  @Override
  protected void setNamedDirections() {
    super.setNamedDirections();
    putNamedDirection("orthogonal", 1, 3, 10, 12);
    putNamedDirection("notOrthogonal", 0, 2, 4, 5, 6, 7, 8, 9, 11, 13, 14, 15, 16, 17);
    putNamedDirection("diagonal", 0, 2, 9, 11);
    putNamedDirection("notDiagonal", 1, 3, 4, 5, 6, 7, 8, 10, 12, 13, 14, 15, 16, 17);
    // "supported" and "top" list the same four directions, as do "supporting" and "bottom".
    putNamedDirection("supported", 14, 15, 16, 17);
    putNamedDirection("supporting", 5, 6, 7, 8);
    putNamedDirection("bottom", 5, 6, 7, 8);
    putNamedDirection("top", 14, 15, 16, 17);
    putNamedDirection("flat", 0, 1, 2, 3, 9, 10, 11, 12);
  }

  @Override
  protected String generateCellDescription(int cell) {
    if (cell == -1) {
      return "Off";
    }
    int[] coords = calcCoords(cell);
    // Row becomes a letter from 'a', column a number from 1 and level a letter from 'm'; in a
    // 3×3×3 pyramid cell 12 has coords (1, 1, 1) and reads "b2n".
    return "" + (char) ('a' + coords[0]) + (1 + coords[1]) + (char) ('m' + coords[2]);
  }

  @Override
  protected void setDimensions(Object mgl) {
    Map<String, Object> defaults = mglDefaults();
    int dim = (int) JSONUtilities.findLong(mgl, "size", defaults);
    // Writing the resolved size into defaults makes rows, cols and lvls each fall back to size
    // when not given.
    defaults.put("rows", dim);
    defaults.put("cols", dim);
    defaults.put("lvls", dim);

    int rows = (int) JSONUtilities.findLong(mgl, "rows", defaults);
    int cols = (int) JSONUtilities.findLong(mgl, "cols", defaults);
    int lvls = (int) JSONUtilities.findLong(mgl, "lvls", defaults);

    parameters.put("rows", rows);
    parameters.put("cols", cols);
    parameters.put("lvls", lvls);
    parameters.put("size", dim);
    dimensions = new int[] { rows, cols, lvls };
    // cellsAndLevels must run first, because setCoordinates sizes its table from the cellCount it
    // sets.
    cellsAndLevels(rows, cols, lvls);
    setCoordinates();
  }

  /**
   * set up the cellCoords lookup
   * 
   */
  protected void setCoordinates() {
    cellCoords = new int[cellCount][3];
    int cellId = 0;
    int rows = dimensions[0];
    int cols = dimensions[1];
    int lvls = dimensions[2];
    for (int lvl = 0; lvl < lvls; lvl++) {
      // Each level is one row and one column narrower than the one below, matching the counts in
      // cellsAndLevels, so ids assigned here agree with calcCellId.
      int maxRow = rows - lvl;
      int maxCol = cols - lvl;
      for (int row = 0; row < maxRow; row++) {
        for (int col = 0; col < maxCol; col++) {
          cellCoords[cellId][0] = row;
          cellCoords[cellId][1] = col;
          cellCoords[cellId][2] = lvl;
          cellId++;
        }
      }
    }
  }

  protected void cellsAndLevels(int rows, int cols, int lvls) {
    levelStarts = new int[lvls];
    int count = 0;
    int r = rows;
    int c = cols;
    int levelCells = r * c;
    // The loop also stops once a level would hold no cells; any later levelStarts entries then
    // stay 0.
    for (int level = 0; levelCells > 0 && level < lvls; level++, levelCells = r * c) {
      levelStarts[level] = count;
      count += levelCells;
      r--;
      c--;
    }
    cellCount = count;
  }

  @Override
  public int calcCellId(int... coords) {
    int row = coords[0];
    int col = coords[1];
    int lvl = coords[2];
    int maxCol = dimensions[1] - lvl;
    // Worked example for 3×3×3: (row 1, col 1, lvl 1) gives 9 + 1×2 + 1 = 12.
    return levelStarts[lvl] + row * maxCol + col;
  }

  @Override
  public int[] calcCoords(int cellId) {
    return cellCoords[cellId];
  }

  @Override
  public boolean inGrid(int... coords) {
    int row = coords[0];
    int col = coords[1];
    int lvl = coords[2];
    int maxRow = dimensions[0] - lvl;
    int maxCol = dimensions[1] - lvl;
    int maxLvl = dimensions[2];
    if (row < 0 || row >= maxRow || col < 0 || col >= maxCol || lvl < 0 || lvl >= maxLvl) {
      return false;
    }
    return true;
  }

  @Override
  protected double[] worldCoords(int[] coords) {
    double[] result = new double[coords.length];
    int row = coords[0];
    int col = coords[1];
    int lvl = coords[2];
    // Each level is shifted half a cell in row and column so it sits centred over the level below;
    // with 3 rows, row 0 on level 1 maps to 0.5×2/3 − 1 ≈ −0.67.
    result[0] = (row + ((double) lvl) / 2.0) * 2.0 / dimensions[0] - 1.0;
    result[1] = (col + ((double) lvl) / 2.0) * 2.0 / dimensions[1] - 1.0;
    result[2] = lvl * 2.0 / dimensions[2] - 1.0;
    return result;
  }

  /**
   * each tier below the top one is a named region
   */
  @Override
  protected void setRegions() {
    super.setRegions();
    int[] zone = new int[cellCount];
    // The top level has no following start, so the loop stops one short of it; the zone buffer is
    // reused and trimmed to each tier's length.
    for (int tier = 0; tier < levelStarts.length - 1; tier++) {
      int zi = 0;
      for (int i = levelStarts[tier]; i < levelStarts[tier + 1]; i++) {
        zone[zi++] = i;
      }
      regions.put("Tier" + tier, new Region("Tier" + tier, Arrays.copyOf(zone, zi)));
    }
  }

}
