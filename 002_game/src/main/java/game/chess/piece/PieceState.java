/*
 * Holds an immutable record of one piece on the board: its type, cell, owner, moved flag and pid.
 * Moves, promotions and pid changes return new instances. The valuation methods read the owner's
 * per-type tables from the engine's data.
 */
package game.chess.piece;

import game.chess.BasePieceValues;
import game.chess.ChessEngine;
import game.chess.ChessImmutables;

public final class PieceState {
	/**
	 * Endgame base values in [200, 500) count as minor pieces; for example 330 is minor, while 500
	 * and 100 are not.
	 */
	private static final int PAWN_THRESHHOLD = 200;
	private static final int MAJOR_PIECE_THRESHHOLD = 500;
	
	public final Piece pieceType;
	public final int cell;
	public final int owner;
	public final boolean hasMoved;
	public final int pid;

	public PieceState(final Piece pieceType, final int cell, final int owner, final boolean hasMoved,
					  final int pid) {
		this.pieceType = pieceType;
		this.cell = cell;
		this.owner = owner;
		this.hasMoved = hasMoved;
		this.pid = pid;
	}


	/**
	 * Marks the result as moved and keeps type, owner and pid.
	 */
	public final PieceState moveTo(final int newCell) {
		return new PieceState(pieceType, newCell, owner, true, pid);
	}

	public final PieceState changePid(final int newPid) {
		return new PieceState(pieceType, cell, owner, hasMoved, newPid);
	}

	/**
	 * Changes type and cell in one step and marks the piece moved; owner and pid carry over.
	 */
	public final PieceState promote(final Piece newType, final int newCell) {
		return new PieceState(newType, newCell, owner, true, pid);
	}

	/**
	 * The key depends on type ordinal, owner, moved flag and cell, so the same piece hashes
	 * differently before and after its first move.
	 */
	public final long hash(final ChessImmutables immutables) {
		return immutables.onboardHashes[pieceType.ordinal()][owner][hasMoved ? 1 : 0][cell];
	}

	public final boolean isMinorPiece(final ChessEngine game) {
		double baseValue = baseValueEnd(game);
	    if(baseValue >= PieceState.PAWN_THRESHHOLD && baseValue < PieceState.MAJOR_PIECE_THRESHHOLD) {
	    	return true;
		}
	    return false;
	}

	public final double currentValue(final ChessEngine game) {
		// Tables are looked up by owner, then by type, so players may value the same type
		// differently.
		final BasePieceValues vals = game.data.basePieceValues.get(owner).get(pieceType);
		return game.interpolate(vals.baseMidValue, vals.baseEndValue);
	}

	public final double baseValueMid(final ChessEngine game) {
		final BasePieceValues vals = game.data.basePieceValues.get(owner).get(pieceType);
		return vals.baseMidValue;
	}

	public final double baseValueEnd(final ChessEngine game) {
		final BasePieceValues vals = game.data.basePieceValues.get(owner).get(pieceType);
		return vals.baseEndValue;
	}

	public final double scoreMid(final ChessEngine game) {
		final BasePieceValues vals = game.data.basePieceValues.get(owner).get(pieceType);
		return vals.midgameCellWeights[cell];
	}

	public final double scoreEnd(final ChessEngine game) {
		final BasePieceValues vals = game.data.basePieceValues.get(owner).get(pieceType);
		return vals.endgameCellWeights[cell];
	}

	public final String displayKey(final ChessEngine game, final int idx) {
		return pieceType.displayKey(game, this, idx);
	}
	
	/**
	 * This is an overload, not an override of Object.toString, because it needs the engine to name
	 * the cell and the owner.
	 */
	public String toString(ChessEngine game) {
		return pieceType + "@" + (game.data.topology.cellToDescription(cell)) +
				", who=" + game.getPlayerName(owner) + ", moved?" + hasMoved + ", pid=" + pid;
	}

}
