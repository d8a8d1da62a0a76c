/*
 * An add action that also records which of the two colours is placed. Its notation writes "W" for
 * colour 1 and "B" otherwise. `fromCell` gives that colour's supply position off the board.
 */
package game.schutz;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

public class WAdd extends Add {

    final int colour;

    public WAdd(int who, int cell) {
        super(cell);
        this.colour = who;
    }

    @Override
    public String notation(Domain info) {
        WizardsGarden game = (WizardsGarden) info;
        return (colour == 1 ? "W" : "B") + game.topology().cellToDescription(toCell(info));
    }

    @Override
    public int fromCell(Domain info) {
        WizardsGarden game = (WizardsGarden) info;
        return game.offCell(colour);
    }
}
