/*
 * A Capture that clears the stack on one cell, written as "B-" plus the cell's description, with
 * action index 1.
 */
package game.ty_bomba;

import aiai.core.action.hashless.Capture;
import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

/**
 * A capture that removes the stack on a cell.
 */
public class Boom extends Capture {
    
    /**
     * It differs from BearOff's index 2, so idx() tells the two apart.
     */
    public static final int IDX = 1;

    public Boom(final int cell) {
        super(cell);
    }
    
    @Override
    public String notation(final Domain resolver) {
        BoomZoom g = (BoomZoom)resolver;
        Topology t = g.topology();
        String from = t.cellToDescription(cell());
        return "B-" + from;
    }

    @Override
    public int idx() {
        return IDX;
    }

}
