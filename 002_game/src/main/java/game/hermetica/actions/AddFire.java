/*
 * Places one of the mover's fire pieces on a chosen cell. It reports off-board slot 3 as its
 * source and labels the move with the cell description plus "+Fire".
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

import game.hermetica.Hermetica;

public final class AddFire extends Add implements HermeticaAction {
    public AddFire(int cell) {
        super(cell);
    }

    @Override
    public int fromCell(final Domain resolver) {
        return ((Hermetica) resolver).offCell(3);
    }

    @Override
    public String notation(final Domain resolver) {
        final int cell = toCell(resolver);
        final Hermetica g = (Hermetica) resolver;
        return g.topology().cellToDescription(cell) + "+Fire";
    }

    @Override
    public int idx() {
        return ADD_FIRE_IDX;
    }

    @Override
    public final void applyMe(final Hermetica game) {
        // findOff turns the mover's FIRE_IDX entry into the piece index to place, and addPiece
        // then applies that placement.
        game.addPiece(cell(), game.findOff(Hermetica.FIRE_IDX[game.mover]));
    }
}
