package game.Kensington;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;

/*
 * Moves a counter from a cell to an empty cell, given by its index in the game's empties.
 */

public class KShift extends Translate {

    public KShift(long relhash, int from, int eidx) {
        // The target passed to the superclass is an index into empties, not a cell id.
        super(relhash, from, eidx);
    }

    @Override
    public int toCell(Domain resolver) {
        final KensingtonGame game = (KensingtonGame) resolver;
        // getTo() returns that empties index, which is resolved here to the real destination cell.
        return game.empties[getTo()];
    }

}
