/*
 * Add action for one cell. notation casts the domain to Game to reach its topology, so it only
 * works on a Game.
 */
package game.ae.benediction;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class Drop extends Add {
    public Drop(int cell) {
        super(cell);
    }

    /**
     * Notation: "@" followed by the target cell description
     */
    public String notation(Domain board) {
        Topology t = ((Game) board).topology();
        return "@" + t.cellToDescription(toCell(board));
    }
}
