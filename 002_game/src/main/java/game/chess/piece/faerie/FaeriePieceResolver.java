/*
 * Connects the faerie enum to the resolver contract. Lookups go to FaeriePieces, and the empty
 * collections are faerie-specific types.
 */
package game.chess.piece.faerie;

import game.chess.piece.Piece;
import game.chess.piece.PieceResolver;

public class FaeriePieceResolver implements PieceResolver {

	/**
	 * One shared array; callers of values() must not change it, because every later call sees the
	 * change.
	 */
	private final static FaeriePieces[] VALUES = FaeriePieces.values();

	@Override
	public Piece resolvePiece(String what) {
		return FaeriePieces.resolvePiece(what);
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
	public FaeriePieceSet emptySet() {
		return new FaeriePieceSet();
	}
	
	@Override
	public <T> FaeriePieceMap<T> emptyMap() {
		return new FaeriePieceMap<>();
	}

}
