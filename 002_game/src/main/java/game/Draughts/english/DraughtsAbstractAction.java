/*
 * Holds a draughts move as a logical bit index and a signed bit shift. fromCell turns the bit back
 * into a board cell through the game's logicalToPhysical, and notation joins the physical from and
 * to cells as "from-to". The resolver must be a DraughtsGameBitboard.
 */
package game.Draughts.english;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public abstract class DraughtsAbstractAction
  extends AbstractActionInstance {
  private final int cell;
  /**
   * The signed bit shift for one diagonal square; a jump lands two shifts away.
   */
  private final int step;
  public DraughtsAbstractAction(int cell, int step) {
    this.cell = cell;
    this.step = step;
  }
  public int fromCell(Domain resolver) {
    DraughtsGameBitboard game = (DraughtsGameBitboard) resolver;
    return game.logicalToPhysical(cell);
  }
  public String notation(Domain resolver) {
    Topology t = ((Game)resolver).topology();
    /** NB Moves must be physical */
    return t.cellToDescription(fromCell(resolver))+"-"
           +t.cellToDescription(toCell(resolver));
  }
  public ActionDisplayType displayType() {
    return ActionDisplayType.TRANSLATE;
  }
  public int step() { return step; }
  public int cell() { return cell; }
}
