package game.chess.constraint;

import aiai.core.utility.bitboard.IBitBoard2D;

import game.chess.ChessEngine;
import game.chess.ThreatMap;
import game.chess.piece.PieceState;
import game.chess.piece.allshogi.AllShogiPieces;

import java.util.EnumSet;

/**
 * Enforces lion exchange limits using the last two captures of the move.
 */
public final class FilterLionExchanges implements Constraint {

	private final EnumSet<AllShogiPieces> lions, pawnlike;

	public FilterLionExchanges() {
		this.lions = EnumSet.noneOf(AllShogiPieces.class);
		lions.add(AllShogiPieces.LION);
		lions.add(AllShogiPieces.LION_PR);
		this.pawnlike = EnumSet.noneOf(AllShogiPieces.class);
		for (AllShogiPieces p : AllShogiPieces.values()) {
			if (p.isPawn()) {
				pawnlike.add(p);
			}
		}
		// Go-between is treated as pawn-like alongside real pawns.
		pawnlike.add(AllShogiPieces.GO_BETWEEN);
	}

	@Override
	public final boolean isForbidden(final ChessEngine ce) {
		PieceState finalCapture = ce.lastCapture;
		// Only a move whose final capture took a lion is restricted.
		if (finalCapture == null || !lions.contains(finalCapture.pieceType)) {
			return false;
		}
		PieceState movingPiece = ce.pieceForCell(ce.lastTo());
		if (movingPiece != null && lions.contains(movingPiece.pieceType)) {
			// A lion capturing a lion adjacent to its start cell is always allowed.
			IBitBoard2D adjacencies = ce.data.bbContext.createBitBoard2D(ce.lastFrom());
			adjacencies = adjacencies.allAdjacent(ce.data.bbContext);
			if (adjacencies.get(finalCapture.cell)) {
				//captured lion was adjacent to the start cell, exchange allowed
				return false;
			}
			ThreatMap enemy = ce.threatMaps.enemyThreatMap(movingPiece.owner);
			PieceState intermediateCapture = ce.penultimateCapture;
			// For a double capture whose first victim belonged to the lion's owner, that piece
			// decides.
			if (intermediateCapture != null && intermediateCapture.owner == finalCapture.owner) {
				//forbidden if the pawn-like intermediate capture protected the lion's destination or the captured lion was defended
				if (this.pawnlike.contains(intermediateCapture.pieceType)) {
					// Captures are generated from where the intermediate piece stood, to see
					// whether it guarded the destination.
					IBitBoard2D caps = intermediateCapture.pieceType.generator().movesFrom(ce, intermediateCapture.pieceType, intermediateCapture.owner, intermediateCapture.cell, true);
					if (caps.get(ce.lastTo()) || enemy.attackedCellsAll.get(finalCapture.cell)) {
						return true;
					}
					return false; //not protected by intermediate capture
				}
				return false; //intermediate capture not pawn-like
			}
			// Otherwise a lion-takes-lion exchange from a distance is forbidden only if the
			// capturing lion now stands attacked.
			return enemy.attackedCellsAll.get(movingPiece.cell);//simply is it attacked? then lion exchange not allowed
		} else {
			PieceState penCapture = ce.penultimateCapture;
			// The cell check excludes the case where both captures refer to the same piece.
			if (penCapture != null && lions.contains(penCapture.pieceType) && penCapture.cell != finalCapture.cell) {
				//a non-lion capturing a lion after an earlier lion capture is forbidden
				return true;
			}
		}
		return false;
	}

}
