/*
 * Add action for one cell. notation casts the domain to Game to read the cell description from its
 * topology, so it needs a Game.
 */
package game.ae.benediction;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class DropStart extends Add {
    public DropStart(int cell) {
        super(cell);
    }

    /**
     * Notation: "B@" followed by the target cell description
     */
    public String notation(Domain board) {
        Topology t = ((Game) board).topology();
        return "B@" + t.cellToDescription(toCell(board));
    }
}
