/*
 * Sizes and positions the board display, reserving two extra rows and four extra columns around
 * the grid and adding four label positions outside it.
 */
package game.ty_bomba;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.util.List;

import world.board.skin.RectangleBoard;

public class BoomZoomBoard extends RectangleBoard {
  @Override
  public int cellSize(final Topology topology, final int width, final int height) {
    final int rs = topology.dimensions()[1] + 2;
    final int cs = topology.dimensions()[0] + 4;
    final int mX = marginX(topology, width, height);
    final int mY = marginY(topology, width, height);
    
    // Truncation, halving, doubling and adding one make the spacing odd; width 1000 with a
    // 40-pixel margin over 12 columns gives 76 and then 77.
    final int spacingX = (int)((width - mX) / (cs + 0.5)) / 2 * 2 + 1;
    final int spacingY = (int)((height - mY)/ (rs + 0.5)) / 2 * 2 + 1;
    
    return Math.min(spacingX, spacingY);
  }
  
  @Override
  protected List<XYZ> createPositions(final Topology t, final int width, final int height) {
    // The offset, margin and spacing fields are read after the parent layout has run.
    final List<XYZ> positions = super.createPositions(t, width, height);
    
    // Appends four positions after the parent's: one above and one below the grid, four spacings
    // in from the left, then one on each side.
    int x = offsetX + marginX + 4 * spacing;
    int y = height - offsetY - marginY - 8 * spacing - (spacing / 2) - 1;
    
    positions.add(new XYZ(x, y));
    
    x = offsetX + marginX + 4 * spacing;
    y = height - offsetY - marginY + 1 * spacing - (spacing / 2) - 1;

    positions.add(new XYZ(x, y));

    x = offsetX + marginX - 2 * spacing + (spacing / 2);
    y = height - offsetY - marginY - 7 * spacing - (spacing / 2) - 1;

    positions.add(new XYZ(x, y));

    x = offsetX + marginX + 9 * spacing + (spacing / 2);
    y = height - offsetY - marginY - 7 * spacing - (spacing / 2) - 1;

    positions.add(new XYZ(x, y));
    
    return positions;
  }
}
