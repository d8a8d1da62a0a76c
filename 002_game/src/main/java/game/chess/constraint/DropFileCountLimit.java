/*
 * Limits drops by counting the dropper's own pieces of chosen types along the radial rays at
 * indices 1 and 5 from the dropped cell. The drop is rejected unless the count lies between min
 * and max inclusive.
 */
package game.chess.constraint;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.piece.PieceState;
import game.chess.piece.allshogi.AllShogiPieces;

import java.util.EnumSet;

public final class DropFileCountLimit implements Constraint {

	private final int max;
	private final int min;
	/**
	 * Types that count toward the limit, resolved from the "extant" name list.
	 */
	private final EnumSet<AllShogiPieces> extantPieces;
	/**
	 * Types whose drop triggers the check, resolved from the "drops" name list.
	 */
	private final EnumSet<AllShogiPieces> dropPieces;

	public DropFileCountLimit(Object definition, final Topology topology) {
		dropPieces = EnumSet.noneOf(AllShogiPieces.class);
		String[] pieceNames = JSONUtilities.findStringArray(definition, "drops");
		for (String name : pieceNames) {
			dropPieces.add(AllShogiPieces.resolvePiece(name));
		}
		this.extantPieces = EnumSet.noneOf(AllShogiPieces.class);
		pieceNames = JSONUtilities.findStringArray(definition, "extant");
		for (String name : pieceNames) {
			extantPieces.add(AllShogiPieces.resolvePiece(name));
		}

		// The defaults give a range of 0 to 1, so without settings a second counted piece on the
		// rays rejects the drop.
		this.max = JSONUtilities.findInt(definition, "max", 1);
		this.min = JSONUtilities.findInt(definition, "min", 0);
	}

	@Override
	public final boolean isForbidden(final ChessEngine ce) {
		// A negative lastAdd means the move placed no piece, so nothing is checked.
		if (ce.lastAdd() < 0) {
			return false;
		}
		PieceState ps = ce.pieceForCell(ce.lastAdd());
		if (!dropPieces.contains(ps.pieceType)) {
			return false;
		}
		int count = 0;
		for (int rcell : ce.data.topology.radials()[ps.cell][1]) {
			PieceState what = ce.pieceForCell(rcell);
			// Enemy pieces never count, and other pieces do not stop the walk along the ray.
			if (what != null && ps.owner == what.owner) {
				if (extantPieces.contains(what.pieceType)) {
					count++;
				}
			}
		}
		for (int rcell : ce.data.topology.radials()[ps.cell][5]) {
			PieceState what = ce.pieceForCell(rcell);
			if (what != null && ps.owner == what.owner) {
				if (extantPieces.contains(what.pieceType)) {
					count++;
				}
			}
		}
		// Example: with min 0 and max 1, two friendly counted pieces give a count of 2, which is
		// forbidden. One piece is allowed.
		if (count >= min && count <= max) {
			return false;
		}
		return true;
	}

}
