/*
 * Drops a piece of one type from the owner's off-board reserve onto a cell, as a single chess
 * action. For display, the source cell is the engine's off location for that piece type and owner.
 * apply places the piece, records the cell as the last add, then lowers the owner's off count for
 * that type by one. The priority falls as the piece's interpolated weight for the target cell
 * rises.
 */
package game.chess.actions;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

import game.chess.ChessEngine;
import game.chess.piece.Piece;

import lombok.RequiredArgsConstructor;
import lombok.val;

@RequiredArgsConstructor
public final class Add extends AbstractActionInstance implements ChessAction {
    final int cell;
    final Piece pieceType;

    /**
     * The source is not stored; it is asked of the engine each time, using the current owner.
     */
    @Override public final int fromCell(final Domain resolver)     { return ((ChessEngine)resolver).offLocationForPiece(((ChessEngine)resolver).getOwner(), pieceType); }
    @Override public final int toCell(final Domain resolver)       { return cell; }
    @Override public final String notation(final Domain resolver) {
        val e = (ChessEngine) resolver;
        val notationSymbol = pieceType.notation();
        return notationSymbol + "@" + e.topology().cellToDescription(toCell(resolver));
    }
    @Override public final ActionDisplayType displayType()    { return ActionDisplayType.ADD; }
    /**
     * The off count drops only after the piece is placed, so the reserve and the board change
     * together in one apply.
     */
    @Override public final void apply(final ChessEngine g) {
        g.putNewPieceOnBoard(pieceType, cell, g.getOwner());
        g.setLastAdd(cell);
        g.updateOff(pieceType, g.getOwner(), -1);
    }
    @Override public final int priority(final ChessEngine g) {
        int r = 0;
        double midgameCellWeight, endgameCellWeight;
        val baseValues = g.data.basePieceValues.get(g.getOwner()).get(pieceType);

        midgameCellWeight = baseValues.midgameCellWeights[cell];
        endgameCellWeight = baseValues.endgameCellWeights[cell];

        val w = g.interpolate(midgameCellWeight, endgameCellWeight);

        // The compound subtraction drops any fraction of w, so with w = 3.7 r becomes -3, and the
        // result is 7.
        r -= w;
        r += 10;
        return r;
    }
    @Override public final String destinationImageKey(final Drawer drawer, final Domain resolver, final boolean shouldFlip) {
        val g = (ChessEngine)resolver;
        return pieceType.skin().key(g.getOwner(), g.data.pieceImageIndex);
    }
}
