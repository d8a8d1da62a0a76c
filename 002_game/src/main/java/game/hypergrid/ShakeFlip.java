/*
 * A Hypergrid action with index 3 on one cell. The true source and target are both that cell,
 * while fromCell and toCell map it through Hypergrid.BOARD_CELLS to the board cell that the
 * notation names.
 */
package game.hypergrid;

import aiai.core.action.hashless.Modify;
import aiai.core.domain.Domain;

public final class ShakeFlip extends Modify implements HypergridAction {
  public static final int IDX = 3;

  public ShakeFlip(int cell) {
    super(cell);
  }

  @Override
  public <T extends Domain> String notation(T resolver) {
    return "Shake Flip " + Hypergrid.CELL_NAMES[toCell(resolver)];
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
    return Hypergrid.BOARD_CELLS[super.toCell(resolver)];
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
    // Minus one here means no level.
    return -1;
  }
}
