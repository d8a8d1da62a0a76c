/*
 * Defines a piece behaviour that never moves, adds nothing to its cell score and cannot be
 * captured, because generate adds no actions and canBeCaptured returns false.
 */
package game.st.cheaoss.generators;

import aiai.core.action.ActionInstance;

import game.st.cheaoss.CheaossGame;
import game.st.cheaoss.pieces.PieceState;

import java.util.List;

public class Rock implements Generator {

  @Override
  public void generate(CheaossGame game, List<ActionInstance> acts, PieceState piece) {

  }

  @Override
  public int cellScore(CheaossGame game, PieceState piece) {
    return 0;
  }

  @Override
  public boolean canBeCaptured(CheaossGame game, PieceState me, PieceState enemy) {
    return false;
  }
}
