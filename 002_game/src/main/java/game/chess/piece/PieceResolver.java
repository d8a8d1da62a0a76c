/*
 * Looks up one piece family's pieces by text and creates empty sets and maps for them.
 */
package game.chess.piece;

public interface PieceResolver {

	Piece resolvePiece(String what);

	Piece[] values();

	int pieceCount();

	PieceSet emptySet();

	<T> PieceMap<T> emptyMap();

}
