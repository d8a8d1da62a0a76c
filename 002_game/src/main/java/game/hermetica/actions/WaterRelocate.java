/*
 * Completes a water move by relocating the piece at from to to. The water piece at waterCell is
 * marked as having acted, a barrier at from has its pieces destroyed, and the destination is
 * captured. The value then moves across with hash updates, the piece and shield positions follow,
 * and any stored water target is cleared before the action ends.
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.hermetica.Hermetica;

public final class WaterRelocate extends Translate implements HermeticaAction {
    /**
     * Cell of the water piece that allowed this relocation. It is only marked here and is not
     * moved.
     */
    final int waterCell;

    public WaterRelocate(int from, int to, int waterCell) {
        super(from, to);
        this.waterCell = waterCell;
    }

    @Override
    public int idx() {
        return WATER_RELOCATE_IDX;
    }

    @Override
    public String notation(final Domain resolver) {
        final Game g = (Game)resolver;
        final Topology t = g.topology();
        final int from = fromCell(resolver);
        final int to = toCell(resolver);

        return "Relocate:" + t.cellToDescription(from) + "-" + t.cellToDescription(to);
    }

    @Override
    public final void applyMe(final Hermetica game) {
        final int from = getFrom();
        final int to = getTo();

        game.markMoved(Hermetica.toPieceIndex(game.board[waterCell]), waterCell, 1);

        // Barrier handling runs before the value at from is read, so the value moved is whatever
        // that call leaves.
        if (Hermetica.isBarrierValue(game.board[from])) {
            game.destroyPiecesOnBarrier(from);
        }

        game.capture(to);

        // The same value is hashed in at to and out at from, so the hash changes only by position.
        int cellVal = game.board[from];
        final int index = Hermetica.toPieceIndex(cellVal);

        game.board[to] = cellVal;
        game.hash ^= game.hashes[cellVal][to];

        game.hash ^= game.hashes[cellVal][from];
        game.board[from] = 0;

        // Only a non-negative piece index updates the pieces array.
        if (index >= 0) {
            game.pieces[index] = to;
        }

        // bits 6-7 hold the owner of a shield on this cell; the shield moves along
        if ((cellVal & 192) != 0) {
            // For example, cellVal 133 gives (133 >> 6) & 3 = 2, so the shield at SHIELD_IDX[2] is
            // recorded at to.
            final int shieldOwner = (cellVal >> 6) & 3;
            game.pieces[Hermetica.SHIELD_IDX[shieldOwner]] = to;
        }

        // The pending target is cleared together with its hash key, and then the action always
        // ends.
        if (game.waterTarget >= 0) {
            game.hash ^= game.hashes[23][game.waterTarget];
            game.waterTarget = -1;
        }

        game.nextAction();
    }
}
