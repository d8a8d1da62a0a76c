/*
 * Extends the polyomino stacking game with an off-board cell layout numbered after the board
 * cells. Each shape gets a row of twelve slots, one per orientation. A separate three-by-three
 * block of nine slots is returned by opptOffCell, and its first slot by opptTitleCell.
 */
package game.nestor.seven;

import aiai.core.utility.FactoryException;

import game.nestor.common.PolyStackingGame;
import game.nestor.common.Polyomino;

public class SEVEN extends PolyStackingGame {

  static final int MAX_ORIENTATIONS = Constants.SYMMETRY_NONE.length;

  static final int OPPT_OFF_X = 8;
  static final int OPPT_OFF_Y = 2;

  public SEVEN() {
    super();
  }

  @Override
  public SEVEN deepCopy() {
    return new SEVEN(this);
  }

  public SEVEN(final SEVEN that) {
    super(that);
  }

  @Override
  public void init(final Object resolver, final Object json) throws FactoryException {
    super.init(resolver, json);
  }
  
  /**
   * Offsets 32 to 34, 44 to 46 and 56 to 58. These are rows 2 to 4 and columns 8 to 10 of the
   * twelve-wide off-board grid.
   */
  final static int[] OPPT_CELLS =
          new int[] {
      2 * MAX_ORIENTATIONS + OPPT_OFF_X + 0, 2 * MAX_ORIENTATIONS + OPPT_OFF_X + 1, 2 * MAX_ORIENTATIONS + OPPT_OFF_X + 2,
      3 * MAX_ORIENTATIONS + OPPT_OFF_X + 0, 3 * MAX_ORIENTATIONS + OPPT_OFF_X + 1, 3 * MAX_ORIENTATIONS + OPPT_OFF_X + 2,
      4 * MAX_ORIENTATIONS + OPPT_OFF_X + 0, 4 * MAX_ORIENTATIONS + OPPT_OFF_X + 1, 4 * MAX_ORIENTATIONS + OPPT_OFF_X + 2
  };

  @Override
  public int offCell(final Polyomino s, final int[] op) {
    // The orientation is matched by reference identity, not by contents, and index 0 is kept if
    // nothing matches. Example: shape 2 in orientation 3 gives cellCount + 27.
    int oidx = 0;
    for (int i = 0; i < s.getOrientations().length; i++) {
      if (op == s.getOrientations()[i]) {
        oidx = i;
      }
    }
    return topology.cellCount() + s.getIndex() * MAX_ORIENTATIONS + oidx;
  }

  @Override
  public Polyomino[] getAllShapes() {
    return Shapes.values();
  }

  @Override
  public int opptTitleCell() {
    int os = topology.cellCount() + OPPT_CELLS[0];
    return os;
  }

  @Override
  public int opptOffCell(final int sidx) {
    return topology.cellCount() + OPPT_CELLS[sidx];
  }
}
