package game.Kensington;

import aiai.core.action.standard.Translate;

/*
 * Moves a counter from one cell to another.
 */

public class KMove extends Translate {

    /**
     * from and to are cell ids, unlike KShift, whose target is an empties index.
     */
    public KMove(long relhash, int from, int to) {
        super(relhash, from, to);
    }
}
