/*
 * Moves an earth piece into an occupied cell and shoves the occupant on to pushTo. Board, piece
 * positions and hash are kept in step, and the action ends when no steps remain.
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.hermetica.Hermetica;

public final class EarthPush extends Translate implements HermeticaAction {
    /**
     * Cell the pushed occupant ends on. It is used for the board write, the piece position and the
     * notation.
     */
    final int pushTo;

    public EarthPush(int from, int to, int pushTo) {
        super(from, to);
        this.pushTo = pushTo;
    }

    @Override
    public int idx() {
        return EARTH_PUSH_IDX;
    }

    @Override
    public String notation(final Domain resolver) {
        final Game g = (Game)resolver;
        final Topology t = g.topology();
        final int from = fromCell(resolver);
        final int to = toCell(resolver);
        return "Push:" + t.cellToDescription(from) + "-" +
                t.cellToDescription(to) + "-" + t.cellToDescription(pushTo);
    }

    @Override
    public final void applyMe(final Hermetica game) {
        final int from = getFrom();
        final int to = getTo();
        // The occupant's piece index must be read now, while board[to] still holds its value.
        final int pidx = Hermetica.toPieceIndex(game.board[to]);

        game.board[pushTo] = game.board[to];
        game.hash ^= game.hashes[game.board[pushTo]][pushTo];

        game.pieces[pidx] = pushTo;
        // The old key is XORed out before board[to] is zeroed, because the key is indexed by the
        // value; the earth piece then moves into an empty cell.
        game.hash ^= game.hashes[game.board[to]][to];
        game.board[to] = 0;

        game.movePieceNotFire(from, to, 3);

        if (game.stepsRemaining == 0) {
            game.nextAction();
        }
    }
}
