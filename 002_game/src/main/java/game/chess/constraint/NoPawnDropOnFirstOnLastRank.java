/*
 * Rejects a pawn drop on a cell where the radial ray at index 1 or 5 is empty, meaning the cell
 * lies at an end of that line.
 */
package game.chess.constraint;

import game.chess.ChessEngine;
import game.chess.piece.PieceState;

public final class NoPawnDropOnFirstOnLastRank implements Constraint {

	public NoPawnDropOnFirstOnLastRank() {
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
		// The drop is allowed only when both rays hold at least one cell.
		if (ce.data.topology.radials()[ps.cell][1].length != 0 && ce.data.topology.radials()[ps.cell][5].length != 0) {
			return false;
		}
		return true;
	}

}
