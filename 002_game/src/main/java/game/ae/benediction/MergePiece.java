/*
 * Translate action from the piece's current cell, captured at construction, to newCell. It also
 * carries a count and a blessed flag, which only notation reads here.
 */
package game.ae.benediction;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class MergePiece extends Translate {
    final Piece piece;
    final int count;
    final boolean blessed;

    public MergePiece(Piece piece, int newCell, int n, boolean b) {
        super(piece.cell, newCell);
        this.piece = piece;
        this.count = n;
        this.blessed = b;
    }

    /**
     * Notation: from cell, "+", count, "+", to cell, and "!" when blessed
     */
    public String notation(Domain board) {
        Topology t = ((Game) board).topology();
        // For example, count 2 from a1 to b2 when blessed reads "a1+2+b2!".
        return t.cellToDescription(fromCell(board)) + "+" + count + "+" + t.cellToDescription(toCell(board)) + (blessed ? "!" : "");
    }
}
