/*
 * Sorts pieces from several piece families into roles. Bishop, rook and knight are recognised by
 * identity against the constants of three families, while pawn and royal status are asked of the
 * piece itself.
 */
package game.chess.piece;

import game.chess.piece.faerie.FaeriePieces;
import game.chess.piece.minimal.ChessPieces;
import game.chess.piece.oneoff.ExtendedChessPieces;

public final class Identification {

    /**
     * Uses reference equality, so only these three constants count; a bishop-like piece from any
     * other family returns false.
     */
    public static final boolean isBishop(Piece piece) {
		if(piece == ChessPieces.BISHOP ||
			   piece == ExtendedChessPieces.BISHOP ||
			   piece == FaeriePieces.BISHOP) {
			return true;
		}
		return false;
	}

    public static final boolean isRook(Piece piece) {
        if(piece == ChessPieces.ROOK ||
                piece == ExtendedChessPieces.ROOK ||
                piece == FaeriePieces.ROOK) {
            return true;
        }
        return false;
    }

    public static final boolean isKnight(Piece piece) {
        if(piece == ChessPieces.KNIGHT ||
                piece == ExtendedChessPieces.KNIGHT ||
                piece == FaeriePieces.KNIGHT) {
            return true;
        }
        return false;
    }

	public static final boolean isPawn(Piece piece) {
	    return piece.isPawn();
	}

	public static final boolean isRoyal(Piece piece) {
		return piece.isRoyal();
	}

}
