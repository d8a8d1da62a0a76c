/*
 * Contract for search-time scoring: add a piece's contribution to scores, or describe it as text.
 */
package game.chess.eval;

import game.chess.ChessEngine;
import game.chess.piece.PieceState;

public interface SearchtimeEvaluator {

  void addToScores(ChessEngine game, PieceState state, double[] scores);

  String explainScores(ChessEngine game, PieceState state);

}
