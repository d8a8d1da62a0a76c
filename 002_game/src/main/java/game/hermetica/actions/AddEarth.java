/*
 * Places one of the mover's earth pieces on a chosen cell. It reports off-board slot 4 as its
 * source and labels the move with the cell description plus "+Earth".
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

import game.hermetica.Hermetica;

public final class AddEarth extends Add implements HermeticaAction {
    public AddEarth(int cell) {
        super(cell);
    }

    @Override
    public int fromCell(final Domain resolver) {
        return ((Hermetica) resolver).offCell(4);
    }

    @Override
    public String notation(final Domain resolver) {
        final int cell = toCell(resolver);
        final Hermetica g = (Hermetica) resolver;
        return g.topology().cellToDescription(cell) + "+Earth";
    }

    @Override
    public int idx() {
        return ADD_EARTH_IDX;
    }

    @Override
    public final void applyMe(final Hermetica game) {
        // findOff turns the mover's EARTH_IDX entry into the piece index to place, and addPiece
        // then applies that placement.
        game.addPiece(cell(), game.findOff(Hermetica.EARTH_IDX[game.mover]));
    }
}
