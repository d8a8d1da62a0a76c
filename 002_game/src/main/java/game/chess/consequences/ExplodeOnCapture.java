/*
 * On a capture, blows up the target cell and its neighbours, removes the pieces there and flags a
 * loss for the owner of any royal piece that is removed.
 */
package game.chess.consequences;

import game.chess.ChessEngine;
import game.chess.piece.PieceState;

public final class ExplodeOnCapture implements Consequence {

	@Override
	public final void applyConsequences(final ChessEngine ce, int from, final int to, final MoveType moveType) {
		// Non-captures leave the board untouched and record no explosion.
		if (!moveType.isCapture()) {
			return;
		}
		ce.setLastExplosion(to);
		PieceState toPiece = ce.pieceForCell(to);
		if (toPiece != null) {
			ce.deletePiece(to);
			if (ChessEngine.isWinByCapture(toPiece)) {
				ce.setResultLoss(toPiece.owner);
			}
		}
		// Pawns beside the blast survive. Every other neighbour, of either side, is removed, and a
		// royal one also costs its owner the game.
		for (int ncell : ce.topology().neighbours()[to]) {
			PieceState piece = ce.pieceForCell(ncell);
			if (piece != null) {
				if (!piece.pieceType.isPawn()) {
					if (piece.pieceType.isRoyal()) {
						ce.deletePiece(ncell);
						ce.setResultLoss(piece.owner);
					} else {
						ce.deletePiece(ncell);
					}
				}
			}
		}
	}

}
