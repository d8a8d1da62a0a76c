/*
 * Action that spreads the stack at from one stone per cell along radial dirn, where to is the last
 * cell reached; notation prints "Unfurl from:to".
 */
package game.st.furl;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class Unfurl extends Translate {

    final int dirn;

    public Unfurl(int from, int to, int dirn) {
        super(from, to);
        this.dirn = dirn;
    }

    @Override
    public String notation(final Domain resolver) {
        Topology t = ((Game) resolver).topology();
        return "Unfurl " + t.cellToDescription(fromCell(resolver)) + ":" + t.cellToDescription(toCell(resolver));
    }
}
