/*
 * Places the mover's adept on a chosen cell. It reports off-board slot 1 as its source cell, and
 * applying it hands the cell and the mover's fixed adept piece index to the game's addPiece, which
 * updates the board, the piece positions and the hash.
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

import game.hermetica.Hermetica;

public final class AddAdept extends Add implements HermeticaAction {
    public AddAdept(int cell) {
        super(cell);
    }

    @Override
    public int fromCell(final Domain resolver) {
        return ((Hermetica) resolver).offCell(1);
    }

    @Override
    public String notation(final Domain resolver) {
        final int cell = toCell(resolver);
        final Hermetica g = (Hermetica) resolver;
        return g.topology().cellToDescription(cell) + "+Adept";
    }

    @Override
    public int idx() {
        return ADD_ADEPT_IDX;
    }

    @Override
    public void applyMe(final Hermetica game) {
        // The adept's piece index comes straight from ADEPT_IDX for the mover, with no off-board
        // lookup.
        game.addPiece(cell(), Hermetica.ADEPT_IDX[game.mover]);
    }
}
