/*
 * Fire shoots at a target cell. The target is captured while the fire piece stays on its own cell,
 * and the action always ends afterwards.
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.hermetica.Hermetica;

public final class FireShoot extends Translate implements HermeticaAction {

    public FireShoot(int from, int to) {
        super(from, to);
    }

    @Override
    public int idx() {
        return FIRE_SHOOT_IDX;
    }

    @Override
    public String notation(final Domain resolver) {
        final Game g = (Game)resolver;
        final Topology t = g.topology();
        final int from = fromCell(resolver);
        final int to = toCell(resolver);
        return "Shoot:" + t.cellToDescription(from) + "x" + t.cellToDescription(to);
    }

    @Override
    public final void applyMe(final Hermetica game) {
        final int to = getTo();

        game.capture(to);
        // The fire piece is marked as having acted at its own cell with code 0. Its index is
        // decoded from the board value at from.
        game.markMoved(Hermetica.toPieceIndex(game.board[getFrom()]), getFrom(), 0);
        game.nextAction();
    }
}
