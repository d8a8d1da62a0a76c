/*
 * A Skjuub action that moves a piece between cells; its notation also names a direction derived
 * from the piece's current direction.
 */
package game.Skjuub;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

public class SkjuubTumbleAction extends Translate implements SkjuubAction {
    private final int signature;

    public SkjuubTumbleAction(long hash, int signature, int from, int to) {
        super(hash, from, to);
        this.signature = signature;
    }

    @Override
    public String notation(Domain resolver) {
        SkjuubGame game = (SkjuubGame) resolver;
        Topology t = game.topology();
        // XOR with 2 swaps 0 with 2 and 1 with 3; for example, a piece on the source cell with
        // direction 1 adds the name of direction 3, read from the live board.
        return t.cellToDescription(fromCell(resolver)) + t.cellToDescription(toCell(resolver))
                + t.directionName(SkjuubGame.getDirection(game.board[fromCell(resolver)]) ^ 2);
    }

    @Override
    public int getSignature() {
        return signature;
    }

    @Override
    public SkjuubActionType getActionType() {
        return SkjuubActionType.TUMBLE;
    }

}
