/*
 * Backs a unit from one cell to another while keeping its facing. The notation reads Backup
 * followed by the source and target joined with a hyphen.
 */
package game.lazovic.tankchess;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.topology.Topology;

import static game.lazovic.tankchess.TankChess.valueToDirection;
import static game.lazovic.tankchess.TankChess.valueToOwner;
import static game.lazovic.tankchess.TankChess.valueToPType;

public class UnitBack extends Translate implements ActionResolvesGraphically
{
    public static final int IDX = 0;

    public UnitBack(int from, int to) { super(from, to); }

    @Override public String notation(Domain resolver)
    {
        Topology t = ((Game) resolver).topology();
        return "Backup " + t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver));
    }

    @Override public int idx() { return IDX; }

    /**
     * Decodes whatever is on the source cell, so the unit must still be there. The drawn facing is
     * the unit's current direction, unlike UnitMove, which uses the new direction it carries.
     */
    @Override public String destinationImageKey(Drawer drawer, Domain resolver, boolean isFlip) {
        TankChess game = (TankChess) resolver;
        int[] board = game.board();
        int val = board[fromCell(resolver)];
        int owner = valueToOwner(val);
        int ptype = valueToPType(val);
        int dirn  = valueToDirection(val);
        return TankSkin.key(owner, ptype, dirn);
    }
}
