/*
 * Moves one piece from one cell to another with no capture or promotion, through the engine's
 * movePiece. Notation is the piece symbol, the start cell and the target cell. Priority rewards
 * moving the piece from a cell its weight table rates higher to one rated lower. The image shown
 * is the moving piece's own skin.
 */
package game.chess.actions;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

import game.chess.ChessEngine;
import game.chess.piece.PieceState;

import lombok.AllArgsConstructor;
import lombok.val;

@AllArgsConstructor
public final class Translate extends AbstractActionInstance implements ChessAction {
    private final int from, to;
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
        return sb.toString();
    }
    @Override public ActionDisplayType displayType() { return ActionDisplayType.TRANSLATE; }
    @Override public void apply(final ChessEngine g) { g.movePiece(from, to); }
    @Override public int priority(final ChessEngine g) {
        // The piece must still be on from; its type selects the owner's weight tables for both
        // cells.
        PieceState s = g.pieceForCell(from);
        val baseValues = g.data.basePieceValues.get(g.getOwner()).get(s.pieceType);
        val midgameCellWeight = baseValues.midgameCellWeights[to];
        val endgameCellWeight = baseValues.endgameCellWeights[to];
        val newV = g.interpolate(midgameCellWeight, endgameCellWeight);

        val midgameCellWeight2 = baseValues.midgameCellWeights[from];
        val endgameCellWeight2 = baseValues.endgameCellWeights[from];
        val oldV = g.interpolate(midgameCellWeight2, endgameCellWeight2);

        // Example: newV 8.5 and oldV 3 give 100 - 8.5 + 3 = 94.5, which the cast truncates to 94.
        return (int) (100.0 - newV + oldV);
    }
    /**
     * Reads the piece on from, so this must be asked before apply moves it.
     */
    @Override public String destinationImageKey(final Drawer drawer, final Domain resolver, final boolean shouldFlip) {
        val g = (ChessEngine) resolver;
        val defaultPieceSkin = g.pieceForCell(from).pieceType.skin();
        return defaultPieceSkin.key(g.getOwner(), g.data.pieceImageIndex);
    }
}
