/*
 * Moves a piece from one cell to another and removes the piece on a third cell, the captured one,
 * which may differ from the landing cell. from, to and cap drive display, notation and the
 * engine's indirectCapture call. Priority is built from the current values of the moving and
 * captured pieces. The mover must still be on from whenever notation or the image key is asked
 * for, since both read it there.
 */
package game.chess.actions;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

import game.chess.ChessEngine;
import game.chess.piece.PieceState;

import java.util.Arrays;

import lombok.val;

public final class Capture extends AbstractActionInstance implements ChessAction {
    private final int from, to;
    public final int cap;
    public Capture(final int from, final int to, final int cap) {
        this.from = from;
        this.to = to;
        this.cap = cap;
    }
    @Override public final int fromCell(final Domain resolver) { return from; }
    @Override public final int toCell(final Domain resolver) { return to; }
    // distinct, non-negative cells among from, to and cap
    @Override public <T extends Domain> int[] keyCells(final T resolver) {
        // For example, from 12, to 20 and cap 20 give [12, 20], because the duplicate cap is
        // skipped and the array is trimmed to count.
        final int[] result = new int[3];
        int count = 0;
        if (from >= 0) result[count++] = from;
        if (to >= 0 && to != from) result[count++] = to;
        if (cap >= 0 && cap != from & cap != to) result[count++] = cap;
        return Arrays.copyOf(result, count);
    }
    @Override public final String notation(final Domain resolver) {
        val g = (ChessEngine) resolver;
        val topology = ((Game)resolver).topology();
        val fromPiece = g.pieceForCell(from);
        val fromNotation = fromPiece.pieceType.notation();
        val sb = new StringBuilder();
        sb.append(fromNotation);
        sb.append(" ").append(topology.cellToDescription(from));
        // When the landing cell is the captured cell, the "-to" part is left out, giving symbol,
        // space, from, "x" and cap.
        if (to != cap) {
            sb.append("-").append(topology.cellToDescription(to));
        }
        sb.append("x").append(topology.cellToDescription(cap));
        return sb.toString();
    }
    @Override public final ActionDisplayType displayType() { return ActionDisplayType.TRANSLATE; }
    @Override public final void apply(final ChessEngine g) { g.indirectCapture(from, to, cap);  }
    @Override public final int priority(final ChessEngine g) {
        // Worked example: a mover worth 100 taking a piece worth 900 gives -1000 + 100 - 900 =
        // -1800, and an empty cell counts as 0.
        return (int) (-1000.0 + currentValue(g, from) - currentValue(g, cap));
    }
    /**
     * Returns 0.0 for an empty cell instead of failing, so priority works even if cap holds no
     * piece.
     */
    private static final double currentValue(final ChessEngine g, final int cell) {
        final PieceState p = g.pieceForCell(cell);
        return p == null ? 0.0 : p.currentValue(g);
    }

    @Override
    public final String destinationImageKey(final Drawer drawer, final Domain resolver, final boolean shouldFlip) {
        val g = (ChessEngine) resolver;
        return g.pieceForCell(from).pieceType.skin().key(g.getOwner(), g.data.pieceImageIndex);
    }
}
