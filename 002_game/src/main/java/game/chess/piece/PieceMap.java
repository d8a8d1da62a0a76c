/*
 * Links a value to each piece; implementations store it per piece family.
 */
package game.chess.piece;

public interface PieceMap<T> {

	T get(Piece piece);

	void put(Piece piece, T value);

}
