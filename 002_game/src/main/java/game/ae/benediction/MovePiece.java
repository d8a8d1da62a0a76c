/*
 * Translate action from the piece's cell, captured at construction, to newCell. It also records
 * whether the move is blessed and whether it lands on an enemy; only notation reads these here.
 */
package game.ae.benediction;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class MovePiece extends Translate {
    final Piece piece;
    final boolean blessed;
    final boolean enemy;

    public MovePiece(Piece piece, int newCell, boolean b, boolean e) {
        super(piece.cell, newCell);
        this.piece = piece;
        this.blessed = b;
        this.enemy = e;
    }

    /**
     * Notation: from cell, to cell, "X" when onto an enemy, and "!" when blessed
     */
    public String notation(Domain board) {
        Topology t = ((Game) board).topology();
        // For example, a blessed move from a1 onto an enemy at b2 reads "a1b2X!".
        return t.cellToDescription(fromCell(board)) + t.cellToDescription(toCell(board)) + (enemy ? "X" : "") + (blessed ? "!" : "");
    }
}
