/*
 * A Translate move from one cell to another, labelled "Free" in notation and given action index 2.
 */
package game.jli.abrana;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;

public class FreeHop extends Translate {
    /**
     * Step uses 0 and Jump uses 1, so the three move kinds each return a distinct idx().
     */
    public static final int IDX = 2;

    public FreeHop(int from, int to) {
        super(from, to);
    }

    @Override
    public String notation(Domain resolver) {
        return "Free " + super.notation(resolver);
    }

    @Override
    public int idx() { return IDX; }
}
