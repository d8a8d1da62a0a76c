/*
 * A Translate action that TheDance generates after a capturing leap. It moves the jumped opponent
 * piece from the capture cell to an empty legal cell, and its notation joins the two cells with an
 * arrow.
 */
package game.egr.dance;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class Move extends Translate {
    public static final int IDX = 1003;

    public Move(final int from, final int to) {
        super(from, to);
    }

    @Override
    public String notation(final Domain resolver) {
        Topology g = ((Game)resolver).topology();
        return new StringBuilder()
                .append(g.cellToDescription(fromCell(resolver)))
                .append("->")
                .append(g.cellToDescription(toCell(resolver)))
                .toString();
    }

    @Override
    public int idx() {
        return IDX;
    }
}
