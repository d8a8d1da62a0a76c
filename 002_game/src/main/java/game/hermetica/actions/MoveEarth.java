/*
 * Moves an earth piece between cells with step code 3 and ends the action once stepsRemaining is
 * zero. Its notation is "Earth:" plus both cell descriptions.
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.hermetica.Hermetica;

public final class MoveEarth extends Translate implements HermeticaAction {

    public MoveEarth(int from, int to) {
        super(from, to);
    }

    @Override
    public int idx() {
        return MOVE_EARTH_IDX;
    }

    @Override
    public String notation(final Domain resolver) {
        final Game g = (Game)resolver;
        final Topology t = g.topology();
        final int from = fromCell(resolver);
        final int to = toCell(resolver);

        return "Earth:" + t.cellToDescription(from)
                + "-" + t.cellToDescription(to);
    }

    @Override
    public void applyMe(final Hermetica game) {
        game.movePieceNotFire(getFrom(), getTo(), 3);

        // While steps remain, nothing is called, so further steps of the same action can follow.
        if (game.stepsRemaining == 0) {
            game.nextAction();
        }
    }
}
