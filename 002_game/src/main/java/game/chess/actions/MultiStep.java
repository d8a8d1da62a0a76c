/*
 * Moves one piece along a path of cells, optionally promoting it, through a single engine
 * multiMove call. The last path cell is the destination, and the whole path forms the key cells.
 * Notation lists every step. Priority compares the piece's current interpolated score with the
 * weight of the final cell for the resulting type.
 */
package game.chess.actions;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

import game.chess.ChessDrawer;
import game.chess.ChessEngine;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

import lombok.RequiredArgsConstructor;
import lombok.val;

@RequiredArgsConstructor
public final class MultiStep extends AbstractActionInstance implements ChessAction {
    private final int from;
    public final int[] path;
    private final Piece newType;
    @Override public int fromCell(final Domain resolver) { return from; }
    /**
     * Assumes a non-empty path; an empty array would fail here and in priority.
     */
    @Override public int toCell(final Domain resolver) { return path[path.length - 1]; }
    @Override public String notation(final Domain resolver) {
        val g = (ChessEngine) resolver;
        val topology = g.topology();
        val sb = new StringBuilder();
        val fromPiece = g.pieceForCell(from);
        val fromNotation = fromPiece.pieceType.notation();
        sb.append(fromNotation);
        sb.append(" ").append(topology.cellToDescription(from));
        for (val to : path) {
            sb.append("-").append(topology.cellToDescription(to));
        }
        if (newType != null) sb.append("=").append(newType.notation());
        return sb.toString();
    }
    /**
     * Returns the stored array itself, so a caller that changes it also changes this action.
     */
    @Override public <T extends Domain> int[] keyCells(final T resolver) { return path; }
    @Override public ActionDisplayType displayType() { return ActionDisplayType.TRANSLATE; }
    @Override public int idx() { throw new UnsupportedOperationException("use action.apply(...) instead"); }
    @Override public void apply(final ChessEngine g) { g.multiMove(from, path, newType); }
    @Override public int priority(final ChessEngine g) {
        int r = 0;
        val to = path[path.length - 1];

        final PieceState state = g.pieceForCell(from);
        // The compound assignments keep r an int, so any fraction is dropped at each step.
        r += g.interpolate(state.scoreMid(g), state.scoreEnd(g));

        // The weight table is looked up for the promoted type when there is one, and for the
        // moving piece's own type otherwise.
        val baseValues = g.data.basePieceValues.get(g.getOwner()).get(newType != null ? newType : state.pieceType);

        r -= g.interpolate(baseValues.midgameCellWeights[to], baseValues.endgameCellWeights[to]);

        // Example: a score of 50.6 gives r = 50, a target weight of 12.3 gives (int) 37.7 = 37,
        // and the result is 38.
        return 1 + r;
    }

    @Override
    public String destinationImageKey(final Drawer drawer, final Domain resolver, final boolean shouldFlip) {
        val g = (ChessEngine) resolver;
        val d = (ChessDrawer) drawer;
        return d.pathWithOptionalPromotion(g, from, path, newType, shouldFlip);
    }
}
