/*
 * Performs castling by moving a royal piece and an ally at the same time, taking all four cells
 * from one CastlingRequirements object. apply hands the four cells to the engine's
 * simultaneousMove. Display treats it as a royal move from royalFrom to royalTo. The notation is
 * the requirement's label when one is set.
 */
package game.chess.actions;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

import game.chess.CastlingRequirements;
import game.chess.ChessEngine;

import lombok.RequiredArgsConstructor;
import lombok.val;

@RequiredArgsConstructor
public final class Castle extends AbstractActionInstance implements ChessAction {
    private final CastlingRequirements req;
    @Override public final int fromCell(final Domain resolver) { return req.royalFrom; }
    @Override public final int toCell(final Domain resolver) { return req.royalTo; }
    @Override public final String notation(final Domain resolver) {
        // A null or empty label falls back to the royal piece's symbol, a space and its target
        // cell, so the royal piece must still be on royalFrom.
        if (req.label == null || req.label.isEmpty()) {
            val e = (ChessEngine) resolver;
            val notationSymbol = e.pieceForCell(req.royalFrom).pieceType.notation();
            return notationSymbol + " " + e.topology().cellToDescription(toCell(resolver));
        } else return req.label;
    }

    @Override public final ActionDisplayType displayType() { return ActionDisplayType.TRANSLATE; }
    /**
     * Castling has no single index, so callers must go through apply instead.
     */
    @Override public final int idx() { throw new UnsupportedOperationException("use action.apply(...) instead"); }
    @Override public final void apply(final ChessEngine g) { g.simultaneousMove(req.royalFrom, req.royalTo, req.allyFrom, req.allyTo); }
    /**
     * A fixed priority, independent of board state.
     */
    @Override public final int priority(final ChessEngine g) { return 1; }
    @Override public final String destinationImageKey(final Drawer drawer, final Domain resolver, final boolean shouldFlip) {
        val g = (ChessEngine)resolver;
        return g.pieceForCell(req.royalFrom).pieceType.skin().key(g.getOwner(), g.data.pieceImageIndex);
    }
}
