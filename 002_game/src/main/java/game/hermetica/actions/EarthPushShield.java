/*
 * Works like an earth push, except the occupant shoved to pushTo is the mover's own shield. Pieces
 * on the target barrier are destroyed first, the shield value is copied to pushTo and its position
 * updated, and then the earth piece moves in.
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.hermetica.Hermetica;

public final class EarthPushShield extends Translate implements HermeticaAction {
    final int pushTo;

    public EarthPushShield(int from, int to, int pushTo) {
        super(from, to);
        this.pushTo = pushTo;
    }

    @Override
    public int idx() {
        return EARTH_PUSH_SHIELD_IDX;
    }

    @Override
    public String notation(final Domain resolver) {
        final Game g = (Game)resolver;
        final Topology t = g.topology();
        final int from = fromCell(resolver);
        final int to = toCell(resolver);
        return "PushS:" + t.cellToDescription(from) + "-" +
                t.cellToDescription(to) + "-" + t.cellToDescription(pushTo);
    }

    @Override
    public final void applyMe(final Hermetica game) {
        final int from = getFrom();
        final int to = getTo();

        // destroyPiecesOnBarrier runs before the copy, so pushTo receives whatever value that call
        // leaves on board[to].
        game.destroyPiecesOnBarrier(to);

        // The shield index is taken from the mover rather than decoded from board[to].
        final int pidx = Hermetica.SHIELD_IDX[game.mover];

        game.board[pushTo] = game.board[to];
        game.hash ^= game.hashes[game.board[pushTo]][pushTo];

        game.pieces[pidx] = pushTo;
        // The key is XORed out before the cell is zeroed, because it is indexed by the cell value.
        game.hash ^= game.hashes[game.board[to]][to];
        game.board[to] = 0;

        game.movePieceNotFire(from, to, 3);

        if (game.stepsRemaining == 0) {
            game.nextAction();
        }
    }
}
