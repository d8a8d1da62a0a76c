/*
 * A leaper whose captures are StaticCapture actions, and whose cell score adds the game's flat
 * sniperScore to the inherited score.
 */
package game.st.cheaoss.generators;

import aiai.core.action.ActionInstance;

import game.st.cheaoss.CheaossGame;
import game.st.cheaoss.moves.StaticCapture;
import game.st.cheaoss.pieces.PieceState;

import java.util.List;

public class SniperLeaper extends GenericLeaper {

  @Override
  public int cellScore(CheaossGame game, PieceState piece) {
    return super.cellScore(game, piece) + game.sniperScore;
  }

  @Override
  void addCapture(List<ActionInstance> acts, String lbl, int from, int to) {
    if (!isPacifist)
      acts.add(new StaticCapture(lbl, from, to));
  }

  public SniperLeaper(String label, int... vectors) {
    super(label, false, false, false, vectors);
  }
}
