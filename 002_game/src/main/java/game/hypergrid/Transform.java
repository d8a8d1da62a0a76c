/*
 * A Hypergrid capture action with index 2 that changes one cell to a given level. It has no
 * destination cell, so toCell gives minus one while both true ends are the cell itself, and the
 * level it was built with is what level returns.
 */
package game.hypergrid;

import aiai.core.action.hashless.Capture;
import aiai.core.domain.Domain;

public final class Transform extends Capture implements HypergridAction {
  public static final int IDX = 2;

  final int level;

  public Transform(int cell, int level) {
    super(cell);

    this.level = level;
  }

  @Override
  public String notation(Domain resolver) {
    // The resolver is cast to Hypergrid, so a notation can only be made against a Hypergrid
    // domain; levelName gets the raw cell, not the board cell.
    return "Transform " + Hypergrid.CELL_NAMES[fromCell(resolver)] + "/" + level + "(" + ((Hypergrid) resolver).levelName(cell(), level) + ")";
  }

  @Override
  public final int idx() {
    return IDX;
  }

  @Override
  public int fromCell(final Domain resolver) {
    return Hypergrid.BOARD_CELLS[super.fromCell(resolver)];
  }

  @Override
  public int toCell(final Domain resolver) {
    return -1;
  }

  @Override
  public int trueFrom() {
    return cell();
  }

  @Override
  public int trueTo() {
    return cell();
  }
  
  @Override
  public int level() {
    return level;
  }
}
