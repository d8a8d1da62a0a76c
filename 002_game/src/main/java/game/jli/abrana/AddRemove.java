/*
 * An Add action on a cell that also carries an integer, removed.
 */
package game.jli.abrana;

import aiai.core.action.hashless.Add;

public class AddRemove extends Add {
    final int removed;

    public AddRemove(int cell, int removed) {
        super(cell);
        this.removed = removed;
    }
}
