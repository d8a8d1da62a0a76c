/*
 * Records a roamer step or two-cell move between cells, and dirn lets applyAction walk the path
 * and neutralise own barriers it crosses.
 */
package game.Entrapment;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class MoveRoamer extends Translate {

  final int dirn;
  /**
   * Slot in the mover's pieces row, as addMoves passes it.
   */
  final int index;

  public MoveRoamer(int from, int to, int index, int dirn) {
    super(from, to);
    this.dirn = dirn;
    this.index = index;
  }

  @Override
  public String notation(Domain resolver) {
    Topology t = ((Game) resolver).topology();
    return t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver));
  }

}
