/*
 * Placement action whose stored value is an index into LOT's empties array rather than a cell id;
 * toCell translates it to the real cell against the current game state.
 */
package game.nestor.lot;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

public final class AddFromEmpty extends Add {
    public AddFromEmpty(final int cell) {
        super(cell);
    }

    @Override
    public int toCell(final Domain resolver) {
        final LOT game = (LOT) resolver;
        return game.empties[cell()];
    }
}
