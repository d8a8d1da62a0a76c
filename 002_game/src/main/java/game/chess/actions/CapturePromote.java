/*
 * Moves a piece, captures on a possibly different cell, and promotes it to a new type, all in one
 * engine call to moveCapturePromote. The notation follows Capture's pattern with "=" and the new
 * type's symbol appended. The image shown is the promoted type's skin.
 */
package game.chess.actions;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

import game.chess.ChessEngine;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

import lombok.RequiredArgsConstructor;
import lombok.val;

@RequiredArgsConstructor
public final class CapturePromote extends AbstractActionInstance implements ChessAction {
    private final int from, to, cap;
    private final Piece newType;
    @Override public final int fromCell(final Domain resolver) { return from; }
    /**
     * The reported destination is the captured cell, not the landing cell, so display points at
     * cap even when to differs.
     */
    @Override public final int toCell(final Domain resolver) { return cap; }
    @Override public final String notation(final Domain resolver) {
        val g = (ChessEngine) resolver;
        val topology = g.topology();
        val fromPiece = g.pieceForCell(from);
        val fromNotation = fromPiece.pieceType.notation();
        val sb = new StringBuilder();
        sb.append(fromNotation);
        sb.append(" ").append(topology.cellToDescription(from));
        if (to != cap) {
            sb.append("-").append(topology.cellToDescription(to));
        }
        sb.append("x").append(topology.cellToDescription(cap));
        sb.append("=").append(newType.notation());
        return sb.toString();
    }
    @Override public final ActionDisplayType displayType() { return ActionDisplayType.TRANSLATE; }
    @Override public final void apply(final ChessEngine g) { g.moveCapturePromote(from, to, cap, newType); }
    @Override public final int priority(final ChessEngine g) {
        // Unlike Capture, neither cell is checked for null here, so both from and cap must hold
        // pieces when this is called.
        final PieceState x = g.pieceForCell(from);
        final PieceState y = g.pieceForCell(cap);
        // Example: a mover worth 100 taking a piece worth 300 gives -1000 + 100 - 300 = -1200.
        return (int) (-1000.0 + x.currentValue(g) - y.currentValue(g));
    }
    @Override public final String destinationImageKey(final Drawer drawer, final Domain resolver, final boolean shouldFlip) {
        val g = (ChessEngine) resolver;
        return newType.skin().key(g.getOwner(), g.data.pieceImageIndex);
    }
}
