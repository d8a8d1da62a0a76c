/*
 * A leaper on vectors 1 and 2, labelled "Uniquorn", that no enemy can capture because
 * canBeCaptured returns false.
 */
package game.st.cheaoss.generators;

import game.st.cheaoss.CheaossGame;
import game.st.cheaoss.pieces.PieceState;

public class Uniquorn extends GenericLeaper {

  public Uniquorn() {
    super("Uniquorn", false, false, false, 1, 2);
  }

  @Override
  public boolean canBeCaptured(CheaossGame game, PieceState me, PieceState enemy) {
    return false;
  }
}
