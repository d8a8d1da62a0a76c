/*
 * A from-to move with index 8, which the game applies by moving a ship tile together with the
 * pirate on it.
 */
package game.dvl.ras;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class Sail extends Translate {

    public static final int IDX = 8;

    public Sail(final int from, final int to) {
        super(from, to);
    }

    @Override
    public String notation(final Domain resolver) {
        Topology t = ((Game) resolver).topology();
        return "Sail " + t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver));
    }

    @Override
    public int idx() {
        return IDX;
    }
}
