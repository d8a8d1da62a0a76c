/*
 * Burns pieces around fire demons after a move. First the moved piece may be burnt by an adjacent
 * enemy demon, and that ends the method. Otherwise a moving demon burns every adjacent enemy. Both
 * paths delete through doDelete, which ends the game only when a side loses its last royal. Each
 * burn records the explosion cell on the engine.
 */
package game.chess.consequences;

import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.chess.ChessEngine;
import game.chess.ThreatMap;
import game.chess.piece.PieceState;
import game.chess.piece.allshogi.AllShogiPieces;

import java.util.EnumSet;

public final class FireDemonPassive implements Consequence {

	private final EnumSet<AllShogiPieces> demons;
	/**
	 * Read from the definition. When it is true, a demon that promotes on this move burns nothing,
	 * though it can still be burnt.
	 */
	private final boolean noBurnOnPromote;
	

	public FireDemonPassive(Object definition) {
		this.demons = EnumSet.noneOf(AllShogiPieces.class);
		demons.add(AllShogiPieces.PBEM_FIRE_DEMON);
		demons.add(AllShogiPieces.PBEM_FIRE_DEMON_PR);
		demons.add(AllShogiPieces.WP_FIRE_DEMON);
		demons.add(AllShogiPieces.WP_FIRE_DEMON_PR);
		this.noBurnOnPromote = JSONUtilities.findBoolean(definition, "noBurnOnPromote", false);
	}

	@Override
	public final void applyConsequences(final ChessEngine ce, int from, final int to, final MoveType moveType) {
		PieceState active = ce.pieceForCell(to);
		Context2D context = ce.data.bbContext;
		IBitBoard2D mySpace = context.createBitBoard2D(to);
		// Inclusive adjacency gives the target cell plus its neighbours, which is the area where
		// an enemy demon burns the arriving piece.
		mySpace = mySpace.allAdjacentInclusive(context);
		ThreatMap enemyThreats = ce.threatMaps.enemyThreatMap(active.owner);
		if (enemyThreats.fireDemonCells.intersects(mySpace)) {
			// The set is copied before the and, so the shared threat map's set is not narrowed.
			IBitBoard2D temp = enemyThreats.fireDemonCells.deepCopy();
			temp.and(mySpace);
			int fd = temp.nextSetBit(0);
			while (fd >= 0) {
				PieceState test = ce.pieceForCell(fd);
				// Each cell from the threat map is confirmed against the piece actually standing
				// on it. The first match burns the mover and ends the method.
				if (test != null && demons.contains(test.pieceType) && test.owner != active.owner) {
					ce.setLastExplosion(fd);
					doDelete(ce, active);
					return;
				}
				fd = temp.nextSetBit(fd + 1);
			}
		}
		if (!demons.contains(active.pieceType)) {
			return;
		}
		if (noBurnOnPromote && moveType.isPromote()) {
			return;
		}
		// Each enemy neighbour is removed. Royal ones go through doDelete's last-royal check.
		for (int ncell : ce.topology().neighbours()[to]) {
			PieceState piece = ce.pieceForCell(ncell);
			if (piece != null && piece.owner != active.owner) {
				doDelete(ce, piece);
				ce.setLastExplosion(to);
			}
		}
	}

	/**
	 * The owner loses only when its threat map lists exactly one royal cell and that cell is this
	 * piece's. A side with two royals does not lose when one is burnt.
	 */
	private static final void doDelete(ChessEngine ce, PieceState state) {
		ce.deletePiece(state.cell);
		if (state.pieceType.isRoyal()) {
			ThreatMap map = ce.threatMaps.myThreatMap(state.owner);
			if (map.royalCells.cardinality() == 1 && map.royalCells.get(state.cell)) {
				ce.setResultLoss(state.owner);
			}
		}
	}

}
