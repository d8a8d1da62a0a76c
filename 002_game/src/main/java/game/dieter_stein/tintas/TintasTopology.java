package game.dieter_stein.tintas;

import aiai.core.utility.json.JSONUtilities;

import java.util.Map;

import world.topology.Hex;

/**
 * Hex board for Tintas, with a fixed set of cells removed.
 */
public class TintasTopology extends Hex
{

  @Override
  protected void setDimensions(Object mgl)
  {
    Map<String, Object> defaults = mglDefaults();
    // size sets the default rows and cols, so e.g. size 5 gives a 9 by 9 grid unless rows or cols
    // are given explicitly.
    int cellsPerSide = (int) JSONUtilities.findLong(mgl, "size", defaults);   // If it's supplied
    defaults.put("rows", 2*cellsPerSide-1);
    defaults.put("cols", 2*cellsPerSide-1);
    int rows = (int) JSONUtilities.findLong(mgl, "rows", defaults);
    int cols = (int) JSONUtilities.findLong(mgl, "cols", defaults);
    
    parameters.put("rows", rows);
    parameters.put("cols", cols);
    parameters.put("size", cellsPerSide);
    dimensions = new int[] {cols, rows};
    cellCount = 1;
    for (int d : dimensions) cellCount *= d;
  }

  
  @Override
  public void setAdjacencies()
  {
    super.setAdjacencies();
    
    // Unlink the corner cells that lie outside the hexagon
    int lower = (((dimensions[0] < dimensions[1]) ? dimensions[0] : dimensions[1]) / 2);
    // A cell is kept only if its column plus row lies in [lower, upper], trimming two opposite
    // corners of the parallelogram into a hexagon; e.g. 9 by 9 gives lower 4 and upper 12.
    int upper = (dimensions[0] + dimensions[1]) - lower - 2;
    for (int i =0; i < cellCount; i++)
    {
      int c = (i % dimensions[0]) + (i / dimensions[0]);
      if ((c < lower) || (c > upper)) unlink(i);
    }
    
    // Cells not part of the Tintas board
    unlink(7);
    unlink(8);
    unlink(73);
    unlink(72);
    unlink(35);
    unlink(44);
    unlink(45);
    unlink(36);
    unlink(68);
    unlink(76);
    unlink(12);
    unlink(4);
  }
}
