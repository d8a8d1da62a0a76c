/*
 * Generates moves for a king that steps to any of up to twelve adjacent cells and can castle.
 * generate first tries each castling option for the owner while the king is unmoved, then single
 * steps, refusing any cell the engine reports as attacked. threaten marks every adjacent cell as
 * attacked. init precomputes a per-cell bitboard of neighbours and stores it in the rules' extras
 * under this generator instance; movesFrom reads that array back, so init must run before
 * movesFrom.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.CastlingRequirements;
import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

public final class HexKing implements Generator {
	
	/**
	 * The castling pieces' own starting cells count as free, because both pieces leave them during
	 * the castle; any other occupied cell fails.
	 */
	private final static boolean isValidEndpoint(ChessEngine game, CastlingRequirements castling, int candidate) {
		if (candidate == castling.allyFrom || candidate == castling.royalFrom) {
			return true;	
		} else if ( game.pieceForCell(candidate)!= null) {
			return false;
		}
		return true;
	}
	
		@Override
	public final void generate(ChessEngine game, PieceState ps, boolean inCheck, boolean onlyNeedOne) {
		int from = ps.cell;
		
		if (!ps.hasMoved) {
			// Each castling option is judged on its own. The && chain short-circuits once ok is
			// false, which is what keeps the rook.owner read from running when rook is null.
			for (CastlingRequirements castling : game.data.castling[ps.owner]) {
				boolean ok = true;
				// Can't castle if any part moves out of or through an enemy-controlled square; enforced below:
				ok = ok && ps.cell ==   castling.royalFrom;
				ok = ok &&  isValidEndpoint(game, castling, castling.royalTo);
				final PieceState rook = game.pieceForCell(castling.allyFrom);
				ok = ok && rook != null && !rook.hasMoved;
				ok = ok && rook.owner == ps.owner;		
				ok = ok && isValidEndpoint(game, castling, castling.allyTo);
				ok = ok && !game.isAttacked(castling.royalFrom);
				ok = ok && !game.isAttacked(castling.royalTo);
				for (int p: castling.noChecks ) {
					ok = ok && !game.isAttacked(p);
				}
				for (int mustBeUnoccupied: castling.isEmpty ) {
					ok = ok && isValidEndpoint(game, castling, mustBeUnoccupied);
				}if (ok) {
					game.addCastle(castling);
					// With onlyNeedOne, generation stops as soon as the engine reports a non-empty
					// action list.
					if (onlyNeedOne && !game.isEmptyActionsList()) {
						return;
					}
				}
	
			}
		}
		// Direction indexes 0 to 11 each give one adjacent cell; a negative adjacency value means
		// there is no cell that way.
		for (int dirn=0; dirn<12 ; dirn++) {
			final int cellNum = game.topology().adjacencies()[from][ dirn];
			
			if (cellNum < 0) {  // no cell in this direction
				continue;
			}
			// A plain move is tried first; capture is considered only when the cell is not a legal
			// passive endpoint. Both are rejected if the engine reports the cell as attacked.
			if (game.isLegalPassiveEndpoint(ps, cellNum) && ! game.isAttacked(cellNum) ) {
				game.addTranslate(ps, from, cellNum) ;
				if ( onlyNeedOne && !game.isEmptyActionsList()) {
					return;
				}
			} else  if (game.canCapture(ps, cellNum) && !game.isAttacked(cellNum)  ) {
				game.addCapture(ps, from, cellNum) ;
				if ( onlyNeedOne && !game.isEmptyActionsList()) {
					return;
				}
			}
		}
	}

	@Override
	public final void threaten(ChessEngine game, PieceState ps, ThreatMap tm) {
		int from = ps.cell;
		tm.piecePresent(ps);
		for (int dirn=0; dirn<12 ; dirn++) {
			final int cellNum = game.topology().adjacencies()[from][ dirn];
			if (cellNum < 0) {  // no cell in this direction
				continue;
			}
			// No isAttacked check here: the king's control of each adjacent cell is recorded
			// whether or not the cell is safe for it.
			tm.attack(ps, cellNum);
			if (game.isLegalPassiveEndpoint(ps, cellNum)) {
				tm.moveTo(ps, cellNum);
			}
		}

	}

	@Override
	public final void init(ChessImmutables cs, Topology topology) {
		// Sized by cellCount but filled only for live cells, so entries for other cells stay null.
		final IBitBoard2D[] movesFrom = new IBitBoard2D[ topology.cellCount()];
		
		for (int from:topology.liveCells()) {
			movesFrom[from]  = cs.bbContext.createBitBoard2D(from);
			for (int dirn=0; dirn<12; dirn++) {
				final int to = topology.adjacencies()[from][dirn];
				if (to>=0) {
					movesFrom[from].set(to);
				}
			}
		}
		cs.extras.put(this, movesFrom);
		
	}

	@Override
	public final IBitBoard2D movesFrom(ChessEngine game, Piece p, int player, int from, boolean actuallyAttacks) {
		// Returns the array built by init; actuallyAttacks, p and player make no difference to the
		// result.
		IBitBoard2D[] movesFrom = (IBitBoard2D[])game.data.extras.get(this);
		return movesFrom[from];
	}

	@Override
	public final void describeMoves(ChessEngine ce, Piece p, int player, StringBuilder psb) {
		psb.append("Steps one space in any direction, cannot move into or through check.<br/>");
		// Each castling option is listed as its label followed by the royal and ally cell pairs,
		// separated by <br/> tags.
		if (ce.data.castling[player].length > 0) {
			psb.append("Special moves: ");
			for (CastlingRequirements castling : ce.data.castling[player]) {
				psb.append("<br/>");
				psb.append(castling.label).append(": ").append(ce.topology().cellToDescription(castling.royalFrom)).append("->").
				append(ce.topology().cellToDescription(castling.royalTo)).append(", ").append(ce.topology().cellToDescription(castling.allyFrom)).
				append("->").append(ce.topology().cellToDescription(castling.allyTo));
			}
		}		
	}
	@Override
	public void modifyRules(ChessImmutables rules) { }
}
