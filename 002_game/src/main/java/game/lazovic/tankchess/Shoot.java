/*
 * Makes the unit on the source cell fire at the target cell. The notation joins the two cell
 * descriptions with an x, and the destination image key is "Shoot " followed by the target's
 * description.
 */
package game.lazovic.tankchess;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.topology.Topology;

public class Shoot extends Translate implements ActionResolvesGraphically
{
    public static final int IDX = 2;

    public Shoot(int from, int to) { super(from, to); }

    @Override public String notation(Domain resolver)
    {
        // The resolver must be a Game, otherwise this cast throws ClassCastException.
        Topology t = ((Game) resolver).topology();
        return t.cellToDescription(fromCell(resolver)) + "x" + t.cellToDescription(toCell(resolver));
    }

    @Override public int idx() { return IDX; }

    @Override public String destinationImageKey(Drawer drawer, Domain resolver, boolean isFlip) {
        Topology t = ((Game) resolver).topology();
        return "Shoot " + t.cellToDescription(toCell(resolver));
    }
}
