/*
 * Moves the mover's adept from one cell to another with step code 2, labelled "Adept:" plus both
 * cell descriptions.
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.hermetica.Hermetica;

public final class MoveAdept extends Translate implements HermeticaAction {

    public MoveAdept(int from, int to) {
        super(from, to);
    }

    @Override
    public int idx() {
        return MOVE_ADEPT_IDX;
    }

    @Override
    public String notation(final Domain resolver) {
        final Game g = (Game)resolver;
        final Topology t = g.topology();
        final int from = fromCell(resolver);
        final int to = toCell(resolver);

        return "Adept:" + t.cellToDescription(from)
                + "-" + t.cellToDescription(to);
    }

    @Override
    public void applyMe(final Hermetica game) {
        game.movePieceNotFire(getFrom(), getTo(), 2);

        // The action ends here only when steps are exhausted and a shield was deployed during it.
        // The flag and its hash key are cleared together. With steps left, or with no shield out,
        // the action stays open.
        if (game.stepsRemaining == 0 && game.isShieldDeployed) {
            game.hash ^= game.phashes[0];
            game.isShieldDeployed = false;
            game.nextAction();
        }
    }
}
