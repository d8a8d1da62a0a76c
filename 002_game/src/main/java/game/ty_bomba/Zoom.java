/*
 * A slide move, dispatched by index 0 in the game's applyAction. Its notation is the tower height
 * followed by the source and target cells.
 */
package game.ty_bomba;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

public class Zoom extends Translate {
  public static final int IDX = 0;

  public Zoom(int from, int to) {
    super(from, to);
  }
  
  @Override
  public String notation(Domain resolver) {
    BoomZoom game = (BoomZoom) resolver;
    Topology t = game.topology();
    // Reads the height from the source cell, so notation is only meaningful before the move is
    // applied.
    final int height = (game.board[fromCell(resolver)] & 3);
    
    final String from = t.cellToDescription(fromCell(resolver));
    final String to =   t.cellToDescription(toCell(resolver));
    
    return height + "T " + from + "-Z-" + to;
  }

  @Override
  public int idx() {
    return IDX;
  }
}
