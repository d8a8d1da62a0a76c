/*
 * Places one of the mover's water pieces on a chosen cell. It reports off-board slot 2 as its
 * source and labels the move with the cell description plus "+Water".
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

import game.hermetica.Hermetica;

public final class AddWater extends Add implements HermeticaAction {
    public AddWater(int cell) {
        super(cell);
    }

    @Override
    public int fromCell(final Domain resolver) {
        return ((Hermetica) resolver).offCell(2);
    }

    @Override
    public String notation(final Domain resolver) {
        final int cell = toCell(resolver);
        final Hermetica g = (Hermetica) resolver;
        return g.topology().cellToDescription(cell) + "+Water";
    }

    @Override
    public int idx() {
        return ADD_WATER_IDX;
    }

    @Override
    public final void applyMe(final Hermetica game) {
        // findOff turns the mover's WATER_IDX entry into the piece index to place, and addPiece
        // then applies that placement.
        game.addPiece(cell(), game.findOff(Hermetica.WATER_IDX[game.mover]));
    }
}
