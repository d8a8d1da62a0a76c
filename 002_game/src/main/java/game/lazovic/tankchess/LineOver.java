/*
 * Moves a unit off the board from its cell. It is built on Translate with a destination of -1, and
 * its notation is the cell description followed by OFF.
 */
package game.lazovic.tankchess;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.topology.Topology;

public class LineOver extends Translate implements ActionResolvesGraphically
{
    public static final int IDX = 3;

    public LineOver(int from) { super(from, -1); }

    @Override public String notation(Domain resolver)
    {
        // The resolver must be a Game, otherwise the cast throws ClassCastException.
        Topology t = ((Game) resolver).topology();
        return "" + t.cellToDescription(fromCell(resolver)) + " OFF";
    }

    // The unit leaves the board, so it is shown staying on its own cell
    @Override public int toCell(Domain resolver)
    {
        return super.fromCell(resolver);
    }

    /**
     * The IDX values 0 to 3 are split one each across UnitBack, UnitMove, Shoot and this class.
     */
    @Override public int idx() { return IDX; }

    @Override public String destinationImageKey(Drawer drawer, Domain resolver, boolean isFlip) { return "WIN"; }
}
