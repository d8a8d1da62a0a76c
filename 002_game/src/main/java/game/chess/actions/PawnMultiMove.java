/*
 * Moves a pawn from one cell to another in a single step, passing over one or more cells, with an
 * optional promotion. apply moves or promotes through moveCapturePromote with no capture, then
 * hands the passed cells and the destination to the engine. Notation shows only the start and end
 * cells, not the passed ones. Priority compares the cell weights of the start and the destination.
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
public final class PawnMultiMove extends AbstractActionInstance implements ChessAction {
	private final int from;
	private final int[] via;  // the passed-through cells, flagged on the engine after the move
	private final int to;
    private final Piece newType;
    @Override public final int fromCell(final Domain resolver) { return from; }
    @Override public final int toCell(final Domain resolver) { return to; }
    @Override public final String notation(final Domain resolver) {
        val g = (ChessEngine) resolver;
        val topology = g.topology();
        val sb = new StringBuilder();
        val fromPiece = g.pieceForCell(from);
        val fromNotation = fromPiece.pieceType.notation();
        sb.append(fromNotation);
        sb.append(" ").append(topology.cellToDescription(from));
        sb.append("-");
        sb.append(topology.cellToDescription(to));
        if (newType != null) sb.append("=").append(newType.notation());
        return sb.toString();
    }
    @Override public final ActionDisplayType displayType() { return ActionDisplayType.TRANSLATE; }
    @Override public final int idx() { throw new UnsupportedOperationException("use action.apply(...) instead"); }
    @Override public final void apply(final ChessEngine g) {
        // The -1 capture cell means nothing is removed; the flags are set only after the pawn has
        // landed on to.
        g.moveCapturePromote(from, to, -1, newType);
        g.setMultiMoveFlags(via, to);
    }
	@Override public final int priority(final ChessEngine g) {
        PieceState s = g.pieceForCell(from);
        // The weights come from the pawn's current type, even when the move promotes.
        val baseValues = g.data.basePieceValues.get(g.getOwner()).get(s.pieceType);
        double newMidgameWeight, newEndgameWeight, oldMidgameWeight, oldEndgameWeight;
        newMidgameWeight = baseValues.midgameCellWeights[to];
        newEndgameWeight = baseValues.endgameCellWeights[to];
        val newV = g.interpolate(newMidgameWeight, newEndgameWeight);

        oldMidgameWeight = baseValues.midgameCellWeights[from];
        oldEndgameWeight = baseValues.endgameCellWeights[from];
        val oldV = g.interpolate(oldMidgameWeight, oldEndgameWeight);

        // A promotion pushes the score down by 1000: with newV 5 and oldV 2, it gives -1003
        // instead of 7.
        if (newType != null) return (int) (-1000.0 - newV + oldV);
        return (int) (10.0 - newV + oldV);
    }
    /**
     * A promoting move shows the new type's skin; otherwise it shows the moving piece's skin, read
     * from from.
     */
    @Override public final String destinationImageKey(final Drawer drawer, final Domain resolver, final boolean shouldFlip) {
        val g = (ChessEngine)resolver;
        if (this.newType != null) {
            return this.newType.skin().key(g.getOwner(), g.data.pieceImageIndex);
        }
        return g.pieceForCell(this.from).pieceType.skin().key(g.getOwner(), g.data.pieceImageIndex);
    }
}
