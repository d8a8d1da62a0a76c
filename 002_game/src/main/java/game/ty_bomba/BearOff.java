/*
 * A Translate whose destination is the mover's off-board slot, just past the last board cell, with
 * its own notation and action index.
 */
package game.ty_bomba;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

/**
 * A translation of a stack to the mover's off-board "cell".
 */
public class BearOff extends Translate {
    
    public static final int IDX = 2;
    
    public BearOff(final int from, final int to) {
        super(from, to);
    }
    
    @Override
    public int toCell(final Domain resolver) {
        BoomZoom g = (BoomZoom)resolver;
        // Player 1 maps to cellCount and player 2 to cellCount + 1; with 36 cells, mover 2 gives
        // 37.
        return g.topology().cellCount() + g.mover - 1;
    }
    
    @Override
    public String notation(final Domain resolver) {
        BoomZoom g = (BoomZoom)resolver;
        Topology t = g.topology();
        // The height shown is the low two bits of the cell's value.
        int height = g.board[fromCell(resolver)] & 3;
        String from = t.cellToDescription(fromCell(resolver));
        return height + "T " + from + "-Z-off";
    }

    @Override
    public int idx() {
        return IDX;
    }
}
