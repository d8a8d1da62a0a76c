/*
 * A translate action whose notation reads "Move", then the origin and destination cell
 * descriptions joined by a dash.
 */
package game.yamamoto.mitsudomoe;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public final class MoveBall extends Translate {

    public MoveBall(int from, int to) {
        super(from, to);
    }

    /**
     * The resolver is cast to Game to reach the topology that names the cells.
     */
    public String notation(Domain resolver) {
        final Topology t = ((Game)resolver).topology();
        return "Move " + t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver));
    }
}
