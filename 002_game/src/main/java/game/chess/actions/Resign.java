/*
 * Ends the game by recording a loss for the current owner together with the given reason text. The
 * same text is passed to the Option constructor, while the notation is just "Resign".
 */
package game.chess.actions;

import aiai.core.action.hashless.Option;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

import game.chess.ChessEngine;

public final class Resign extends Option implements ChessAction {
    final String reason;
    public Resign(final String reason) {
        super(0, reason);
        this.reason = reason;
    }
    /**
     * Both the result and the reason are set on the engine, so the reason can later be read with
     * the loss.
     */
    @Override public final void apply(final ChessEngine g) {
        g.setResultLoss(g.getOwner());
        g.setReason(reason);
    }
    @Override public String notation(final Domain resolver) { return "Resign"; }  // todo: reason?
    /**
     * The same fixed priority as Pass and PassPromote.
     */
    @Override public final int priority(final ChessEngine g) { return 100; }
    @Override public final String destinationImageKey(final Drawer drawer, final Domain resolver, final boolean shouldFlip) {
        // todo - may want to do something with shouldFlip
        return "Resign";
    }
}
