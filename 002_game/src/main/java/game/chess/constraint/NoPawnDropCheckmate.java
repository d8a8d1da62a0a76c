/*
 * Rejects a pawn drop that checkmates. It first tests whether the pawn attacks an enemy royal. It
 * then switches the engine to the opponent and asks whether they are in check with no legal moves.
 */
package game.chess.constraint;

import aiai.core.utility.bitboard.IBitBoard2D;

import game.chess.ChessEngine;
import game.chess.generator.Generator;
import game.chess.piece.PieceState;

public final class NoPawnDropCheckmate implements Constraint {

	public NoPawnDropCheckmate() {
	}

	@Override
	public final boolean isForbidden(final ChessEngine ce) {
		if (ce.lastAdd() < 0) {
			return false;
		}
		PieceState ps = ce.pieceForCell(ce.lastAdd());
		if (!ps.pieceType.isPawn()) {
			return false;
		}
		Generator generator = ps.pieceType.generator();
		IBitBoard2D moves = generator.movesFrom(ce, ps.pieceType, ps.owner, ps.cell, false);
		if (!moves.intersects(ce.threatMaps.enemyThreatMap(ps.owner).royalCells)) {
			return false;//drop does not even check
		}
		// The order matters: threat maps are rebuilt for the new side before the check flag is
		// set, and actions are cleared before the legal-move search.
		ce.advancePlayer();
		ce.setThreatMaps();
		ce.setInCheckFlag();
		ce.clearActions();
		if (!ce.isInCheck()) {
			return false;
		}
		if (ce.hasLegalMoves()) {
			return false;
		}
		return true;
	}

}
