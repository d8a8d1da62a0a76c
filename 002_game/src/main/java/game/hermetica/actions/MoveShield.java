/*
 * Relocates the mover's shield. It marks the adept as having acted, clears pieces on the old
 * shield cell, removes the shield from that cell, captures on the new cell, and then writes,
 * hashes and records the shield there. Like AddShield, it either ends the action or raises the
 * shield-deployed flag.
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.hermetica.Hermetica;

public final class MoveShield extends Translate implements HermeticaAction {

    public MoveShield(int from, int to) {
        super(from, to);
    }

    @Override
    public int idx() {
        return MOVE_SHIELD_IDX;
    }

    @Override
    public String notation(final Domain resolver) {
        final Game g = (Game)resolver;
        final Topology t = g.topology();
        final int from = fromCell(resolver);
        final int to = toCell(resolver);

        return "Shield:" + t.cellToDescription(from)
                + "-" + t.cellToDescription(to);
    }

    @Override
    public void applyMe(final Hermetica game) {
        final int from = getFrom();
        final int to = getTo();
        final int adeptIdx = Hermetica.ADEPT_IDX[game.mover];

        game.markMoved(adeptIdx, game.pieces[adeptIdx], 2);

        // Barrier pieces are destroyed before the old cell's key is XORed out, so the key removed
        // matches the value that call leaves.
        game.destroyPiecesOnBarrier(from);

        game.hash ^= game.hashes[game.board[from]][from];
        game.board[from] = 0;
        // Capture on the destination happens before the shield value is written there.
        game.capture(to);

        game.board[to] = Hermetica.toCellValue(0, game.mover, -1);
        game.hash ^= game.hashes[game.board[to]][to];
        game.pieces[Hermetica.SHIELD_IDX[game.mover]] = to;

        if (game.stepsRemaining == 0) {
            game.nextAction();
        } else {
            // The flag and its hash key change together; MoveAdept and both skip actions clear
            // them together as well.
            game.hash ^= game.phashes[0];
            game.isShieldDeployed = true;
        }
    }
}
