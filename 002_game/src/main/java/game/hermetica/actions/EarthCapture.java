/*
 * Moves an earth piece onto a cell and captures what stood there. It uses step code 3, the code
 * each earth move here passes to movePieceNotFire, and ends the action once stepsRemaining reaches
 * zero.
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.hermetica.Hermetica;

public final class EarthCapture extends Translate implements HermeticaAction {

    public EarthCapture(int from, int to) {
        super(from, to);
    }

    @Override
    public int idx() {
        return EARTH_CAPTURE_IDX;
    }

    @Override
    public String notation(final Domain resolver) {
        final Game g = (Game)resolver;
        final Topology t = g.topology();
        final int from = fromCell(resolver);
        final int to = toCell(resolver);
        return "Push:" + t.cellToDescription(from) + "x" + t.cellToDescription(to);
    }

    @Override
    public final void applyMe(final Hermetica game) {
        final int to = getTo();

        // Capture runs before the move, so the target cell is dealt with before the earth piece
        // lands on it.
        game.capture(to);

        game.movePieceNotFire(getFrom(), to, 3);
        if (game.stepsRemaining == 0) {
            game.nextAction();
        }
    }
}
