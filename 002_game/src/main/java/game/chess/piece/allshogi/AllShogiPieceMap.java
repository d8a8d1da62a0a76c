/*
 * Stores values per piece for the shogi family, backed by an EnumMap over its constants.
 */
package game.chess.piece.allshogi;

import game.chess.piece.Piece;
import game.chess.piece.PieceMap;

import java.util.EnumMap;

public class AllShogiPieceMap<T> implements PieceMap<T> {

	private final EnumMap<AllShogiPieces, T> internal;

	public AllShogiPieceMap() {
		internal = new EnumMap<>(AllShogiPieces.class);
	}

	@Override
	public T get(final Piece piece) {
		return internal.get(piece);
	}

	@Override
	public void put(final Piece piece, final T cells) {
		// The cast throws ClassCastException for a piece from another family.
		internal.put((AllShogiPieces) piece, cells);
	}

}
