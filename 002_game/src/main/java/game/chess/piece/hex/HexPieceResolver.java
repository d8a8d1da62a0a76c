/*
 * Serves the hexagonal family. Text lookup goes to HexPieces.resolvePiece, and the empty sets and
 * maps are hex-specific.
 */
package game.chess.piece.hex;

import game.chess.piece.Piece;
import game.chess.piece.PieceResolver;

public class HexPieceResolver implements PieceResolver {

	/**
	 * Built once, so values and pieceCount stay consistent and no per-call copy is made.
	 */
	private final static HexPieces[] VALUES = HexPieces.values();

	@Override
	public Piece resolvePiece(String what) {
		return HexPieces.resolvePiece(what);
	}

	@Override
	public Piece[] values() {
		return VALUES;
	}

	@Override
	public int pieceCount() {
		return VALUES.length;
	}

	@Override
	public HexPieceSet emptySet() {
		return new HexPieceSet();
	}
	
	@Override
	public <T> HexPieceMap<T> emptyMap() {
		return new HexPieceMap<>();
	}

}
