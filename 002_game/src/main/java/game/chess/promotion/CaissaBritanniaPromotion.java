/*
 * Zone promotion in which a target is offered only when its owner has one or more of that piece
 * off the board, except knights, which are always offered.
 */
package game.chess.promotion;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.piece.Identification;
import game.chess.piece.Piece;

public final class CaissaBritanniaPromotion extends PromotionZone {

	public CaissaBritanniaPromotion(Object definition, Topology topology) {
		super(definition, topology);
	}

	@Override
	protected boolean isAvailableForPromotion(ChessEngine engine, Piece targetPiece, int owner) {
		return engine.getOff()[owner][targetPiece.ordinal()] > 0 || Identification.isKnight(targetPiece);
	}
}
