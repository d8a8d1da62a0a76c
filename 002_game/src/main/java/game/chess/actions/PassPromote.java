/*
 * Passes the turn but promotes the piece on one cell, through the engine's promoteOnly. The
 * notation is "Pass=" followed by the new type's symbol, and that same string is used as the image
 * key.
 */
package game.chess.actions;

import aiai.core.action.hashless.Option;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

import game.chess.ChessEngine;
import game.chess.piece.Piece;

public final class PassPromote extends Option implements ChessAction {
    final Piece newType;
    final int cell;
    @Override public String notation(final Domain resolver) { return "Pass=" + newType.notation(); }
    /**
     * The cell comes first here, while newType is assigned first, so callers must not swap the
     * arguments.
     */
    public PassPromote(final int cell, final Piece newType) {
        super(1, "Pass + Promote");
        this.newType = newType;
        this.cell = cell;
    }
    /**
     * Only the promotion happens; no piece moves.
     */
    @Override public final void apply(final ChessEngine e) { e.promoteOnly(cell, newType); }
    @Override public final int priority(final ChessEngine g) { return 100; }
    @Override public final String destinationImageKey(final Drawer drawer, final Domain resolver, final boolean shouldFlip) {
        // todo - may want to do something with shouldFlip
        return notation(resolver);
    }
}
