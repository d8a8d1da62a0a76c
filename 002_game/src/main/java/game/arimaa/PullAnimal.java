/*
 * Two-step action in which a piece moves from one cell to another and an adjacent weaker enemy is
 * pulled into the cell it left; Arimaa applies it under IDX 3, and its notation names all three
 * cells.
 */
package game.arimaa;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class PullAnimal extends AbstractActionInstance  {
  final int pulled, from, to;
  
  public static final int IDX = 3;

  public PullAnimal(int from, int to, int pulled) {
    this.pulled = pulled;
    this.from = from;
    this.to = to;
  }

  @Override
  public String notation(Domain resolver) {
    Topology t = ((Game) resolver).topology();
    return t.cellToDescription(from) + "-" + t.cellToDescription(to) + "; pull " + t.cellToDescription(pulled);
  }

  @Override
  public int fromCell(Domain resolver) {
    return pulled;
  }

  @Override
  public int toCell(Domain resolver) {
    return to;
  }

  @Override
  public int[] keyCells(Domain resolver) {
    // All three cells are reported as key cells, since the action changes each of them.
    return new int[] {from, to, pulled};
  }

  @Override
  public int idx() {
    return IDX;
  }

  @Override
  public ActionDisplayType displayType() {
    return ActionDisplayType.TRANSLATE;
  }
}
