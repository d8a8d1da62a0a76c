/*
 * Stores values per piece for the faerie family, held in an EnumMap keyed by its constants.
 */
package game.chess.piece.faerie;

import game.chess.piece.Piece;
import game.chess.piece.PieceMap;

import java.util.EnumMap;

public class FaeriePieceMap<T> implements PieceMap<T> {

	private final EnumMap<FaeriePieces, T> internal;

	public FaeriePieceMap() {
		internal = new EnumMap<>(FaeriePieces.class);
	}

	@Override
	public T get(final Piece piece) {
		return internal.get(piece);
	}

	@Override
	public void put(final Piece piece, final T cells) {
		// Only faerie constants are accepted; other pieces fail the cast.
		internal.put((FaeriePieces) piece, cells);
	}

}
