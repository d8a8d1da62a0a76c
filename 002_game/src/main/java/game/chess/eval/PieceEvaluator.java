package game.chess.eval;

import game.chess.ChessEngine;
import game.chess.piece.Piece;

/**
 * Supplies the midgame and endgame piece-square tables of a piece for a given owner.
 */
public interface PieceEvaluator extends SearchtimeEvaluator {

	/**
	 * Returns one value per cell, indexed by cell number, for this piece and owner.
	 */
	double[] midgamePST(ChessEngine game, Piece piece, int owner, final double[] pcells);

	/**
	 * Implementations here build on the midgame table and add promotion terms.
	 */
	double[] endgamePST(ChessEngine game, Piece piece, int owner, final double[] pcells);

}
