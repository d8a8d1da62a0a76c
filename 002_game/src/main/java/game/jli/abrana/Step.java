/*
 * A plain Translate move from one cell to another, labelled "Step" in notation and given action
 * index 0.
 */
package game.jli.abrana;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;

public class Step extends Translate {
    /**
     * This is the index returned by idx(), separating steps from Jump (1) and FreeHop (2).
     */
    public static final int IDX = 0;

    public Step(int from, int to) {
        super(from, to);
    }

    @Override
    public String notation(Domain resolver) {
        return "Step " + super.notation(resolver);
    }

    @Override
    public int idx() { return IDX; }
}
