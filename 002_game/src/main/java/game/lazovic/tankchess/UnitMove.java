/*
 * Moves a unit from one cell to another and turns it to a given direction. The notation is
 * source-target followed by the direction's name.
 */
package game.lazovic.tankchess;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.topology.Topology;

import static game.lazovic.tankchess.TankChess.valueToOwner;
import static game.lazovic.tankchess.TankChess.valueToPType;

public class UnitMove extends Translate implements ActionResolvesGraphically
{
    /**
     * The facing after the move, used both for the notation and in the TankSkin key for the drawn
     * destination.
     */
    final int dirn;
    public static final int IDX = 1;

    public UnitMove(int from, int to, int dirn) { super(from, to); this.dirn = dirn; }

    @Override public String notation(Domain resolver)
    {
        Topology t = ((Game) resolver).topology();
        return t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver)) + t.directionName(dirn);
    }

    @Override public int idx() { return IDX; }

    /**
     * Owner and type come from the unit still on the source cell, but the direction is this
     * action's own; a medium tank of owner 2 turning to 5 gives TankSkin#2/MT@5.
     */
    @Override public String destinationImageKey(Drawer drawer, Domain resolver, boolean isFlip) {
        TankChess game = (TankChess) resolver;
        int[] board = game.board();
        int val = board[fromCell(resolver)];
        int owner = valueToOwner(val);
        int ptype = valueToPType(val);
        return TankSkin.key(owner, ptype, dirn);
    }
}
