/*
 * Gives a piece one-step moves to each empty neighbouring cell, with no captures, and scores its
 * position by how many such moves it has.
 */
package game.st.cheaoss.generators;

import aiai.core.action.ActionInstance;

import game.st.cheaoss.CheaossGame;
import game.st.cheaoss.moves.Move;
import game.st.cheaoss.pieces.PieceState;

import java.util.List;

public class Royal implements Generator {

  @Override
  public void generate(CheaossGame game, List<ActionInstance> acts, PieceState piece) {
    int[] destCells = game.topology().neighbours()[piece.getCell()];
    for (int to : destCells) {
      // A board value of 0 marks an empty cell, so occupied neighbours, friend or enemy, get no
      // action.
      if (game.board[to] == 0)
        acts.add(new Move("Royal:", piece.getCell(), to));
    }
  }

  @Override
  public int cellScore(CheaossGame game, PieceState piece) {
    // Example: with moveScore 3 and two empty neighbours, the score is 6.
    int score = 0;
    int[] destCells = game.topology().neighbours()[piece.getCell()];
    for (int to : destCells) {
      if (game.board[to] == 0)
        score += game.moveScore;
    }
    return score;
  }

  @Override
  public boolean canBeCaptured(CheaossGame game, PieceState me, PieceState enemy) {
    return true;
  }
}
