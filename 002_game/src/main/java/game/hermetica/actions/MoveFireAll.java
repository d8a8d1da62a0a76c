/*
 * Moves fire through fireWalkWithMe with its flag set to false, labelled "Fire+Shield:". The
 * action ends once stepsRemaining is zero.
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.hermetica.Hermetica;

public final class MoveFireAll extends Translate implements HermeticaAction {

    public MoveFireAll(int from, int to) {
        super(from, to);
    }

    @Override
    public int idx() {
        return MOVE_FIRE_ALL_IDX;
    }

    @Override
    public String notation(final Domain resolver) {
        final Game g = (Game)resolver;
        final Topology t = g.topology();
        final int from = fromCell(resolver);
        final int to = toCell(resolver);

        return "Fire+Shield:" + t.cellToDescription(from)
                + "-" + t.cellToDescription(to);
    }

    @Override
    public void applyMe(final Hermetica game) {
        // MoveFireOnly passes true here; in applyMe, that boolean is the only difference between
        // the two fire moves.
        game.fireWalkWithMe(getFrom(), getTo(), false);

        if (game.stepsRemaining == 0) {
            game.nextAction();
        }
    }
}
