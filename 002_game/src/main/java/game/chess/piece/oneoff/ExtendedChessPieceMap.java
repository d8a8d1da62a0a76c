/*
 * Keeps one value per ExtendedChessPieces constant in an EnumMap, behind the PieceMap interface;
 * put casts its Piece to ExtendedChessPieces, so a ChessPieces key or any other Piece type throws
 * ClassCastException there.
 */
package game.chess.piece.oneoff;

import game.chess.piece.Piece;
import game.chess.piece.PieceMap;

import java.util.EnumMap;

public class ExtendedChessPieceMap<T> implements PieceMap<T> {

    private final EnumMap<ExtendedChessPieces, T> internal = new EnumMap<>(ExtendedChessPieces.class);

    @Override
    public T get(Piece piece) {
        return internal.get(piece);
    }

    @Override
    public void put(Piece piece, T cells) {
        internal.put((ExtendedChessPieces) piece, cells);
    }
}
