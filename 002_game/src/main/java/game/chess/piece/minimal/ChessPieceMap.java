/*
 * Keeps one value per ChessPieces constant in an EnumMap, behind the PieceMap interface; put casts
 * its Piece to ChessPieces, so any other Piece type throws ClassCastException there.
 */
package game.chess.piece.minimal;

import game.chess.piece.Piece;
import game.chess.piece.PieceMap;

import java.util.EnumMap;

public class ChessPieceMap<T> implements PieceMap<T> {

    private final EnumMap<ChessPieces, T> internal = new EnumMap<>(ChessPieces.class);

    @Override
    public T get(Piece piece) {
        return internal.get(piece);
    }

    @Override
    public void put(Piece piece, T cells) {
        internal.put((ChessPieces) piece, cells);
    }
}
