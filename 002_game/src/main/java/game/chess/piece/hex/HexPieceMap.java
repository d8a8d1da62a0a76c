/*
 * Stores values per piece in an EnumMap limited to hexagonal pieces.
 */
package game.chess.piece.hex;

import game.chess.piece.Piece;
import game.chess.piece.PieceMap;

import java.util.EnumMap;

public class HexPieceMap<T> implements PieceMap<T> {

	private final EnumMap<HexPieces, T> internal;

	public HexPieceMap() {
		internal = new EnumMap<>(HexPieces.class);
	}

	@Override
	public T get(final Piece piece) {
		return internal.get(piece);
	}

	@Override
	public void put(final Piece piece, final T cells) {
		// Pieces from other families fail this cast; get simply returns null for them.
		internal.put((HexPieces) piece, cells);
	}

}
