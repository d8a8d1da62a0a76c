/*
 * A Translate move that also records a via cell, labelled "Jump" in notation and given action
 * index 1.
 */
package game.jli.abrana;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;

public class Jump extends Translate {
    /**
     * Kept package-private, so only code in this package reads the cell passed over.
     */
    final int via;

    public static final int IDX = 1;

    public Jump(int from, int to, int via) {
        super(from, to);
        this.via = via;
    }

    @Override
    public String notation(Domain resolver) {
        return "Jump " + super.notation(resolver);
    }

    @Override
    public int idx() { return IDX; }
}
