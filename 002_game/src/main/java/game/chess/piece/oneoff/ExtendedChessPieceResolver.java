/*
 * Supplies the extended piece set to code that works through PieceResolver. It gives lookup by
 * name or notation, the full list of constants and its count, and empty sets and maps keyed by
 * ExtendedChessPieces.
 */
package game.chess.piece.oneoff;

import game.chess.piece.Piece;
import game.chess.piece.PieceResolver;

public class ExtendedChessPieceResolver implements PieceResolver {

    
    /**
     * Filled once, because Enum.values() copies the array on every call. values() and pieceCount()
     * both read this array, so its length counts every variant, not only distinct notations.
     */
    private static final ExtendedChessPieces[] VALUES = ExtendedChessPieces.values();

    @Override
    public Piece resolvePiece(String what) {
        return ExtendedChessPieces.resolvePiece(what);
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
    public ExtendedChessPieceSet emptySet() {
        return new ExtendedChessPieceSet();
    }

    @Override
    public <T> ExtendedChessPieceMap<T> emptyMap() {
        return new ExtendedChessPieceMap<>();
    }
}
