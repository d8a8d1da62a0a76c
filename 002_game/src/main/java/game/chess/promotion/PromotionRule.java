/*
 * Contract for promotion rules used during move generation: the add methods put promoting actions
 * into the engine and return a compulsory flag, and promotionsForPiece lists the possible targets.
 */
package game.chess.promotion;

import game.chess.ChessEngine;
import game.chess.piece.Piece;
import game.chess.piece.PieceSet;
import game.chess.piece.PieceState;

public interface PromotionRule {

	boolean addPawnMultimovePromotes(ChessEngine engine, PieceState state, int from, int[] via, int to);

	boolean addTranslatePromotes(ChessEngine engine, PieceState state, int from, int to);

	boolean addCapturePromotes(ChessEngine engine, PieceState state, int from, int to, int cap);

	boolean isForcedPromotionAfterCapture(Piece victim);

	PieceSet promotionsForPiece(ChessEngine engine, int who, Piece piece);

	boolean addMultiMovePromotes(ChessEngine engine, PieceState state, int from, int[] path);
}
