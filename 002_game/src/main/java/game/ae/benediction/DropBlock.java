package game.ae.benediction;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

/**
 * Adds a block piece to the board
 */
public class DropBlock extends Add {
    public DropBlock(int cell) {
        super(cell);
    }

    /**
     * Notation: "B@" followed by the target cell description
     */
    public String notation(Domain board) {
        Topology t = ((Game) board).topology();
        // e.g. "B@e5" for a block on cell e5.
        return "B@" + t.cellToDescription(toCell(board));
    }
}
