/*
 * Extends the sliding action with the number of pieces lifted, which applyAction and the move
 * ordering read back through a cast.
 */
package game.amundsen.exnihilo;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

public class Move extends Translate {
    final int numPieces;

    public Move(int from, int to, int numPieces) {
        super(from, to);
        this.numPieces = numPieces;
    }

    @Override
    public String notation(Domain resolver) {
        ExNihiloGame game = (ExNihiloGame) resolver;
        Topology t = game.topology();
        int to = toCell(resolver);
        int from = fromCell(resolver);
        String slide = t.cellToDescription(from) + "-" + t.cellToDescription(to);
        int newPieces = Math.max(0, game.distance[to] - game.distance[from]);
        // Notation is the slide, then "xN" when N pieces are lifted, then "=" and the destination
        // height. Lifting 2 pieces onto a cell with a distance value 1 higher gives the slide
        // followed by x2=3.
        return (numPieces == 0 ? slide : slide + "x" + numPieces) + "=" + (numPieces + newPieces);
    }
}
