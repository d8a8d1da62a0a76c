/*
 * A translate action whose notation reads "Move Ring", then the origin and destination cell
 * descriptions from the game's topology joined by a dash.
 */
package game.yamamoto.mitsudomoe;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public final class MoveRing extends Translate {

    public MoveRing(int from, int to) {
        super(from, to);
    }

    /**
     * The resolver must be a Game, because the cast is the only route to its topology.
     */
    public String notation(Domain resolver) {
        final Topology t = ((Game)resolver).topology();
        return "Move Ring " + t.cellToDescription(fromCell(resolver)) + "-" +
                              t.cellToDescription(toCell(resolver));
    }
}
