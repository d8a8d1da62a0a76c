package game.hypergrid;

import aiai.core.action.hashless.Exchange;
import aiai.core.domain.Domain;

/**
 * A Hypergrid exchange action with index 5 that swaps two cells. trueFrom and trueTo give the raw
 * initiating and exchange cells, while fromCell and toCell map them through Hypergrid.BOARD_CELLS
 * for the notation.
 */
public final class Whirl extends Exchange implements HypergridAction {
  public static final int IDX = 5;

  public Whirl(int initiatingCell, int exchangeCell) {
    super(initiatingCell, exchangeCell);
  }

  @Override
  public String notation(Domain resolver) {
    return "Whirl " + Hypergrid.CELL_NAMES[fromCell(resolver)] + "<->" + Hypergrid.CELL_NAMES[toCell(resolver)];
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
    return getFrom();
  }

  @Override
  public int trueTo() {
    return getTo();
  }
  
  @Override
  public int level() {
    return -1;
  }
}
