/*
 * A Translate action that jumps from a start cell over a via cell to a landing cell. Its notation
 * gives from-to, and appends x and the via cell when the mover does not own the via cell.
 */
package game.egr.dance;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

public class Leap extends Translate {
    final int via;
    public static final int IDX = 1001;

    public Leap(final int from,
                final int via,
                final int to) {
        super(from, to);
        this.via = via;
    }

    @Override
    public String notation(final Domain resolver) {
        TheDance game = (TheDance)resolver;
        Topology topology = game.topology();
        // The test uses the current mover's bitboard. A clear bit means an opponent piece was
        // jumped, and TheDance.applyAction treats that as a capture.
        final boolean isCapture = 0 == (game.owners[game.mover] & (1L << via));
        return new StringBuilder().append(topology.cellToDescription(fromCell(resolver)))
                .append("-")
                .append(topology.cellToDescription(toCell(resolver)))
                .append(isCapture ? new StringBuilder().append("x").append(topology.cellToDescription(via)).toString() : "")
                .toString();
    }

    @Override
    public int idx() { return IDX; }
}
