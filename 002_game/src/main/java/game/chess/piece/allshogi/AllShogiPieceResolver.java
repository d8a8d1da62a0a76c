/*
 * Resolves the shogi family. Lookup is passed to the enum, and it creates that family's own set
 * and map types.
 */
package game.chess.piece.allshogi;

import game.chess.piece.Piece;
import game.chess.piece.PieceResolver;

public class AllShogiPieceResolver implements PieceResolver {

	/**
	 * Built once; values() returns this same array on every call, so all callers share it.
	 */
	private final static AllShogiPieces[] VALUES = AllShogiPieces.values();

	@Override
	public Piece resolvePiece(String what) {
		return AllShogiPieces.resolvePiece(what);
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
	public AllShogiSet emptySet() {
		return new AllShogiSet();
	}
	
	@Override
	public <T> AllShogiPieceMap<T> emptyMap() {
		return new AllShogiPieceMap<>();
	}

}
