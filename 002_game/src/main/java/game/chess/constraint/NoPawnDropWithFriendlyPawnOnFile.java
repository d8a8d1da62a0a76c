/*
 * Rejects a pawn drop when the same owner already has a piece of the identical type anywhere along
 * ray 1 or 5 from the drop cell.
 */
package game.chess.constraint;

import game.chess.ChessEngine;
import game.chess.piece.PieceState;

public final class NoPawnDropWithFriendlyPawnOnFile implements Constraint {

	public NoPawnDropWithFriendlyPawnOnFile() {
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
		// The walk does not stop at other pieces, so a match at any distance counts.
		for (int rcell : ce.data.topology.radials()[ps.cell][1]) {
			PieceState what = ce.pieceForCell(rcell);
			if (what != null && ps.owner == what.owner) {
				// The type must match exactly, so a different pawn type on the line does not block
				// the drop.
				if (ps.pieceType == what.pieceType) {
					return true;
				}
			}
		}
		for (int rcell : ce.data.topology.radials()[ps.cell][5]) {
			PieceState what = ce.pieceForCell(rcell);
			if (what != null && ps.owner == what.owner) {
				if (ps.pieceType == what.pieceType) {
					return true;
				}
			}
		}
		return false;
	}

}
