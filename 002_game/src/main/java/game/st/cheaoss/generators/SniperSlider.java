package game.st.cheaoss.generators;

import aiai.core.action.ActionInstance;

import game.st.cheaoss.CheaossGame;
import game.st.cheaoss.moves.StaticCapture;
import game.st.cheaoss.pieces.PieceState;

import java.util.List;

/**
 * Slider that captures at range without leaving its square.
 */
public class SniperSlider extends GenericSlider {

  /**
   * Construct a SniperSlider
   *
   * @param label      - identifier of the move. E.g. "B"
   * @param maxDist    - maximum sliding distance
   * @param directions - directions to slide in
   */
  public SniperSlider(String label, int maxDist, int... directions) {
    // The third argument is fixed at 0 and both flags are false for every sniper slider.
    super(label, maxDist, 0, false, false, directions);
  }

  @Override
  public int cellScore(CheaossGame game, PieceState piece) {
    return super.cellScore(game, piece) + game.sniperScore;
  }

  @Override
  void addCapture(List<ActionInstance> acts, String lbl, int from, int to) {
    // Skipped entirely for pacifists, so a pacifist sniper only slides onto empty cells.
    if (!isPacifist)
      acts.add(new StaticCapture(lbl, from, to));
  }
}
