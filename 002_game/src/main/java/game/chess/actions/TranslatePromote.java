/*
 * Moves a piece to an empty cell and promotes it to a new type, through moveCapturePromote with -1
 * as the capture cell. Notation adds "=" and the new type's symbol, and the image shown is the new
 * type's skin. Priority compares the piece's current interpolated score with the new type's weight
 * on the target cell. newType is read without a null check in notation, priority and the image
 * key.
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
public final class TranslatePromote extends AbstractActionInstance implements ChessAction {
    private final int from, to;
    private final Piece newType;
    @Override public int fromCell(final Domain resolver) { return from; }
    @Override public int toCell(final Domain resolver) { return to; }
    @Override public String notation(final Domain resolver) {
        val g = (ChessEngine) resolver;
        val topology = g.topology();
        val sb = new StringBuilder();
        val fromPiece = g.pieceForCell(from);
        val fromNotation = fromPiece.pieceType.notation();
        sb.append(fromNotation);
        sb.append(" ").append(topology.cellToDescription(from));
        sb.append("-").append(topology.cellToDescription(to));
        sb.append("=").append(newType.notation());
        return sb.toString();
    }
    @Override public ActionDisplayType displayType() { return ActionDisplayType.TRANSLATE; }
    @Override public int idx() { throw new UnsupportedOperationException("use action.apply(...) instead"); }
    @Override public void apply(final ChessEngine g) { g.moveCapturePromote(from, to, -1, newType); }
    @Override public int priority(final ChessEngine g) {
        int r = 0;
        final PieceState s = g.pieceForCell(from);
        // The compound assignments keep r an int, so each interpolated value loses its fraction
        // before the next step.
        r += g.interpolate(s.scoreMid(g), s.scoreEnd(g));

        // The weights come from the promoted type, not the current one, since the piece ends on to
        // as newType.
        val baseValues = g.data.basePieceValues.get(g.getOwner()).get(newType);

        r -= g.interpolate(baseValues.midgameCellWeights[to], baseValues.endgameCellWeights[to]);

        // Example: a score of 30 and a target weight of 4 give r = 26, and the result is 27.
        return 1 + r;
    }
    @Override public String destinationImageKey(final Drawer drawer, final Domain resolver, final boolean shouldFlip) {
        val g = (ChessEngine) resolver;
        val newPieceSkin = newType.skin();
        return newPieceSkin.key(g.getOwner(), g.data.pieceImageIndex);
    }
}
