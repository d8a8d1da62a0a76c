/*
 * Moves a water piece with step code 1. When the move names an occupied target cell, it stores a
 * pending relocation instead of ending the action.
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.hermetica.Hermetica;

public final class MoveWater extends Translate implements HermeticaAction {
    /**
     * Cell of a piece this move may relocate, or -1 when there is none.
     */
    final int target;

    public MoveWater(int from, int to, int target) {
        super(from, to);
        this.target = target;
    }

    @Override
    public int idx() {
        return MOVE_WATER_IDX;
    }

    @Override
    public String notation(final Domain resolver) {
        final Game g = (Game)resolver;
        final Topology t = g.topology();
        final int from = fromCell(resolver);
        final int to = toCell(resolver);

        return "Water:" + t.cellToDescription(from)
                + "-" + t.cellToDescription(to);
    }

    @Override
    public void applyMe(final Hermetica game) {
        game.movePieceNotFire(getFrom(), getTo(), 1);

        // With no target, or with a target cell that is now empty, the action ends at once.
        if (target == -1 || game.board[target] == 0) {
            game.nextAction();
        } else {
            game.waterTarget = target;
            // Otherwise the target is stored and its key from row 23 of hashes is XORed in.
            // WaterRelocate and both skip actions XOR the same key out when they reset waterTarget
            // to -1.
            game.hash ^= game.hashes[23][target];
        }
    }
}
