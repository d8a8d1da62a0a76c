/*
 * Places a flat stone on a cell, drawing it from an off-board position; its index constant is 1001
 * and its notation starts with "Stone-".
 */
package game.Tak;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;

public final class TakAddStone extends Add {
    public final static int IDX = 1001;

    public TakAddStone(int cell) {
        super(-1L, cell);
    }

    @Override
    public String notation(Domain resolver) {
        return "Stone-" + super.notation(resolver);
    }

    @Override
    public int fromCell(Domain resolver) {
        // Off-board slot 0 is passed to the game, and the result is used as this move's source
        // cell.
        TakGame game = (TakGame) resolver;
        return game.getPieceOffPos(0);
    }

    @Override
    public int idx() {
        return IDX;
    }

}
