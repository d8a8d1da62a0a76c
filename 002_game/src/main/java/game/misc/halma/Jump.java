/*
 * A Translate move for a jump, from cell to landing cell, carrying the ordering priority given at
 * construction.
 */
package game.misc.halma;

import aiai.core.action.hashless.Translate;

public class Jump extends Translate {
    final int priority;

    public Jump(final int cell1, final int cell2, final int priority)
    {
        super(cell1, cell2);
        this.priority = priority;
    }

    @Override
    public int priority() {
        return priority;
    }

}
