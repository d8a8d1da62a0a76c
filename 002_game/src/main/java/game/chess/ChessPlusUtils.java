package game.chess;

import game.chess.actions.Resign;
import game.chess.generator.Generator;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;
import game.chess.piece.minimal.ChessPieces;

/**
 * Placement rules for the drop variant: off-board pieces re-enter on the home rank behind a
 * friendly pawn.
 */
public class ChessPlusUtils {
    /**
     * generate
     *
     * @param engine
     *        the engine
     * @return true if the actions were generated here
     */
    public static final boolean generate(final ChessEngine engine) {
        final int mover = engine.getOwner();
        final int lastAdd = engine.lastAdd();
        int front;

        // A piece was just added, so this turn only the piece directly in front of it (one rank, 8
        // cells, away) may move, or the player passes.
        if (lastAdd >= 0) {
            // After a piece was added, generate the actions of the piece in
            // front of it, plus a pass.
            front = (mover == 1) ? lastAdd + 8 : lastAdd - 8;

            // That cell is assumed to hold a piece; if it is empty the lookup gives null and this
            // throws.
            final PieceState state = engine.pieceForCell(front);
            final Generator generator = state.pieceType.generator();
            generator.generate(engine, state, engine.isInCheck(), false);

            engine.addPass();

            if (engine.isEmptyActionsList()) {
                engine.addAction(new Resign("No legal moves!"));
            }

            return true;
        }

        // if we have a King available and an empty, unattacked rear row cell
        // behind a friendly pawn *and* have gone past 7 turns then allow
        // placement there.
        final boolean kingOff = engine.getOff()[mover][kingIdx()] > 0;
        // Turn count 14 is seven turns for each player; before that the off-board King cannot be
        // placed.
        if (kingOff && (engine.turnCount() >= 14)) {
            for (int i = 0; i < 8; i++) {
                // The home rank is cells 0-7 for player 1 and 56-63 for player 2, so this assumes
                // an 8x8 board.
                final int cell = ((mover == 1) ? 0 : 56) + i;
                front = (mover == 1) ? cell + 8 : cell - 8;

                final PieceState fpiece = engine.pieceForCell(front);
                final boolean isBehindPawn = (fpiece != null)
                                                    && (fpiece.owner == mover)
                                                    && (fpiece.pieceType.isPawn());

                final PieceState cpiece = engine.pieceForCell(cell);
                // The King may only be placed on a cell that is not under attack.
                if ((cpiece == null) && !(engine.isAttacked(cell)) && isBehindPawn) {
                    engine.addAdd(cell, ChessPieces.KING);
                }
            }

            if (engine.isEmptyActionsList()) {
                engine.addAction(new Resign("No legal moves!"));
            }

            return true;
        }

        // Otherwise... if there are pieces off the board, then we can add
        // those onto the board, provided we have (i) a free space, and
        // (ii) a friendly pawn immediately in front of it.
        if (engine.offCount[mover] > 0) {
            for (int i = 0; i < 8; i++) {
                final int cell = ((mover == 1) ? 0 : 56) + i;
                front = (mover == 1) ? cell + 8 : cell - 8;

                final PieceState fpiece = engine.pieceForCell(front);
                final boolean isBehindPawn = (fpiece != null)
                                                    && (fpiece.owner == mover)
                                                    && (fpiece.pieceType.isPawn());
                if ((engine.pieceForCell(cell) == null) && isBehindPawn) {
                    for (final Piece p : engine.data.activePieces) {
                        if ((p.ordinal() != kingIdx()) && (engine.getOff()[mover][p.ordinal()] > 0)) {
                            engine.addAdd(cell, p);
                        }
                    }
                }
            }

            // with the King off board, only placements are allowed
            if (kingOff) {
                if (engine.isEmptyActionsList()) {
                    engine.addAction(new Resign("No legal moves!"));
                }

                return true;
            }
        } else {
            // nothing off board, no probs.
            return false;
        }

        return false;
    }

    /**
     * @return the King idx
     */
    public static int kingIdx() {
        return ChessPieces.KING.ordinal();
    }
}
