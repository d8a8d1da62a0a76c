/*
 * Places a capstone on a cell, drawing it from an off-board position; its index constant is 1003
 * and its notation starts with "Capstone-".
 */
package game.Tak;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;

public final class TakAddCap extends Add {
    public final static int IDX = 1003;

    public TakAddCap(int cell) {
        super(-1L, cell);
    }

    @Override
    public String notation(Domain resolver) {
        return "Capstone-" + super.notation(resolver);
    }

    @Override
    public int fromCell(Domain resolver) {
        // Off-board slot 2 is passed to the game, and the result is used as this move's source
        // cell.
        TakGame game = (TakGame) resolver;
        return game.getPieceOffPos(2);
    }

    @Override
    public int idx() {
        return IDX;
    }

}
