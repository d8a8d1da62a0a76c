/*
 * Supplies the six standard pieces to code that works through PieceResolver: lookup by name or
 * notation, the piece list and count, and empty sets and maps keyed by ChessPieces.
 */
package game.chess.piece.minimal;

import game.chess.piece.Piece;
import game.chess.piece.PieceResolver;

public class ChessPieceResolver implements PieceResolver {


    /**
     * Filled once, because Enum.values() returns a fresh copy on every call; values() and
     * pieceCount() both read this one shared array.
     */
    private static final ChessPieces[] VALUES = ChessPieces.values();

    @Override
    public Piece resolvePiece(String what) {
        return ChessPieces.resolvePiece(what);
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
    public ChessPieceSet emptySet() {
        return new ChessPieceSet();
    }

    @Override
    public <T> ChessPieceMap<T> emptyMap() {
        return new ChessPieceMap<>();
    }
}
