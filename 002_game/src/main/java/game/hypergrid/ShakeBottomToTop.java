/*
 * A Hypergrid action with index 4 that acts on a single cell, so its true source and target are
 * the same inherited cell. The resolver-based source and target pass that cell through
 * Hypergrid.BOARD_CELLS, and the notation names the result from CELL_NAMES.
 */
package game.hypergrid;

import aiai.core.action.hashless.Modify;
import aiai.core.domain.Domain;

public final class ShakeBottomToTop extends Modify implements HypergridAction {
  public static final int IDX = 4;

  public ShakeBottomToTop(int cell) {
    super(cell);
  }

  @Override
  public <T extends Domain> String notation(T resolver) {
    return "Shake to Top " + Hypergrid.CELL_NAMES[toCell(resolver)];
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
    // Minus one here means the action carries no level.
    return -1;
  }

}
