/*
 * Rejects a drop that leaves the placed piece with no move from its cell.
 */
package game.chess.constraint;

import aiai.core.utility.bitboard.IBitBoard2D;

import game.chess.ChessEngine;
import game.chess.generator.Generator;
import game.chess.piece.PieceState;

public final class NoDropUnlessMoves implements Constraint {

	public NoDropUnlessMoves() {
	}

	@Override
	public final boolean isForbidden(final ChessEngine ce) {
		if (ce.lastAdd() < 0) {
			return false;
		}
		PieceState ps = ce.pieceForCell(ce.lastAdd());
		Generator generator = ps.pieceType.generator();
		// Moves are generated for the dropped piece's own type, owner and cell. A cardinality of 0
		// means the piece could never move, so the drop is forbidden.
		IBitBoard2D moves = generator.movesFrom(ce, ps.pieceType, ps.owner, ps.cell, false);
		if (moves.cardinality() == 0) {
			return true;
		}
		return false;
	}

}
