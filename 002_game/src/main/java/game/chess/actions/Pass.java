/*
 * Passes the turn without changing the engine, with a fixed priority and a fixed "Pass" image key.
 */
package game.chess.actions;

import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

import game.chess.ChessEngine;

public final class Pass extends VoluntaryPass implements ChessAction {
    /**
     * Empty on purpose: passing leaves the board unchanged.
     */
    @Override public final void apply(final ChessEngine g) {}
    @Override public final int priority(final ChessEngine g) { return 100; }
    @Override public final String destinationImageKey(final Drawer drawer, final Domain resolver, final boolean shouldFlip) {
        return "Pass";
    }
}
