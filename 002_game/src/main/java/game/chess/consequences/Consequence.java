/*
 * Defines the hook that runs a move's side effects on the engine. It is given the source cell, the
 * target cell and a move type whose two flags say whether the move captured and whether it
 * promoted.
 */
package game.chess.consequences;

import game.chess.ChessEngine;

public interface Consequence {
    /**
     * DROP and MOVE_NOPROMOTE carry identical flags, so code that reads only isCapture and
     * isPromote treats them alike.
     */
    public enum MoveType {
        CAPTURE_NOPROMOTE(true, false), CAPTURE_PROMOTE(true, true), DROP(false, false), MOVE_NOPROMOTE(false, false), MOVE_PROMOTE(false, true), PROMOTE_ONLY(false, true);

        private final boolean isCapture;
        private final boolean isPromote;

        MoveType(boolean isCapture, boolean isPromote) {
            this.isCapture = isCapture;
            this.isPromote = isPromote;
        }

        public boolean isCapture() {
            return isCapture;
        }

        public boolean isPromote() {
            return isPromote;
        }

    }

    void applyConsequences(ChessEngine ce, int cell, int to, MoveType moveType);


}
