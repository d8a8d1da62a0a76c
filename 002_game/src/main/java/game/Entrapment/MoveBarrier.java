/*
 * Records moving a barrier from one edge to another as the cell pair held by Translate plus a
 * direction for each; applyAction clears both faces of the fromD edge and sets both faces of the
 * toD edge.
 */
package game.Entrapment;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class MoveBarrier extends Translate {
  final int fromD;
  final int toD;

  public MoveBarrier(int fromC, int fromD, int toC, int toD) {
    super(fromC, toC);
    this.fromD = fromD;
    this.toD = toD;
  }

  @Override
  public String notation(Domain resolver) {
    Topology t = ((Game) resolver).topology();
    return t.cellToDescription(getFrom()) + t.directionName(fromD) + "-" + t.cellToDescription(getTo()) + t.directionName(toD);
  }

  @Override
  public int fromCell(Domain resolver) {
    Topology t = ((Game) resolver).topology();
    // The display cell comes from EntrapmentBoard.internalToDisplay, which receives the direction
    // as well as the cell.
    return EntrapmentBoard.internalToDisplay(t, super.fromCell(resolver), fromD);
  }

  @Override
  public int toCell(Domain resolver) {
    Topology t = ((Game) resolver).topology();
    return EntrapmentBoard.internalToDisplay(t, super.toCell(resolver), toD);
  }
}
