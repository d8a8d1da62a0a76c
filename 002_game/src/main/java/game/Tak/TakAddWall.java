/*
 * Places a wall on a cell, drawing it from an off-board position; its index constant is 1002 and
 * its notation starts with "Wall-".
 */
package game.Tak;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;

public final class TakAddWall extends Add {
    public final static int IDX = 1002;

    public TakAddWall(int cell) {
        super(-1L, cell);
    }

    @Override
    public String notation(Domain resolver) {
        return "Wall-" + super.notation(resolver);
    }

    @Override
    public int fromCell(Domain resolver) {
        // Off-board slot 1 is passed to the game, and the result is used as this move's source
        // cell.
        TakGame game = (TakGame) resolver;
        return game.getPieceOffPos(1);
    }

    @Override
    public int idx() {
        return IDX;
    }

}
