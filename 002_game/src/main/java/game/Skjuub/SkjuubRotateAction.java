/*
 * A Skjuub action that turns the piece on one cell to a new direction without moving it.
 */
package game.Skjuub;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

public class SkjuubRotateAction extends Translate implements SkjuubAction {

    final int dirn;

    public SkjuubRotateAction(long hash, int from, int dirn) {
        // From and to are the same cell because the piece stays where it is.
        super(hash, from, from);
        this.dirn = dirn;
    }

    @Override
    public String notation(Domain resolver) {
        SkjuubGame game = (SkjuubGame) resolver;
        Topology t = game.topology();
        // The notation is the cell, then the piece's direction read from the live board at call
        // time, then the new direction.
        return t.cellToDescription(getFrom()) + t.directionName(SkjuubGame.getDirection(game.board[getFrom()])) + t.directionName(dirn);
    }

    @Override
    public int getSignature() {
        return -1;
    }

    @Override
    public SkjuubActionType getActionType() {
        return SkjuubActionType.ROTATE;
    }

}
