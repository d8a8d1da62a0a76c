/*
 * Rule for variants without promotion: every add method adds nothing and returns false,
 * promotionsForPiece returns an empty set from the engine's resolver, and the inherited
 * forced-capture check stays false.
 */
package game.chess.promotion;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.piece.Piece;
import game.chess.piece.PieceSet;
import game.chess.piece.PieceState;

public final class NoPromotions extends BasePromotionRule {

	/**
	 * The constructor is package-private, so instances are created only from within this package,
	 * such as by the factory.
	 */
	NoPromotions(Object definition, Topology topology) {
		super(definition, topology);
	}

	@Override
	public final boolean addTranslatePromotes(ChessEngine engine, PieceState state, int from, int to) {
		return false;
	}

	@Override
	public final boolean addCapturePromotes(ChessEngine engine, PieceState state, int from, int to, int cap) {
		return false;
	}

	@Override
	public final PieceSet promotionsForPiece(ChessEngine engine, int who, Piece piece) {
		return engine.data.pieceResolver.emptySet();
	}

	@Override
	public final boolean addPawnMultimovePromotes(ChessEngine engine, PieceState state, int from, int[] via, int to) {
		return false;
	}

	@Override
	public final boolean addMultiMovePromotes(ChessEngine engine, PieceState state, int from, int[] path) {
		return false;
	}
}
