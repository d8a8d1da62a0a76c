/*
 * A Move with priority 1 whose notation joins the label, origin and destination descriptions with
 * "x".
 */
package game.st.cheaoss.moves;

import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class Capture extends Move {
  public Capture(String label, int from, int to) {
    super(label, from, to);
  }

  @Override
  public int priority() {
    return 1;
  }

  @Override
  public String notation(Domain resolver) {
    // The resolver must be a Game, or this cast throws ClassCastException.
    Topology t = ((Game)resolver).topology();
    return label + t.cellToDescription(fromCell(resolver)) + "x" + t.cellToDescription(toCell(resolver));
  }
}
