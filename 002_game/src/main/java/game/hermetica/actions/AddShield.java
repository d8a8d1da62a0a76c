/*
 * Deploys the mover's shield onto a chosen cell and reports off-board slot 5 as its source.
 * Applying it marks the adept as having acted, captures on the target, writes and hashes the
 * shield value, and records the shield's cell. The action then ends if no steps remain; otherwise
 * the shield-deployed flag is raised.
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

import game.hermetica.Hermetica;

public final class AddShield extends Add implements HermeticaAction {
    public AddShield(int cell) {
        super(cell);
    }

    @Override
    public int fromCell(final Domain resolver) {
        return ((Hermetica) resolver).offCell(5);
    }

    @Override
    public String notation(final Domain resolver) {
        final int cell = toCell(resolver);
        final Hermetica g = (Hermetica) resolver;
        return g.topology().cellToDescription(cell) + "+Shield";
    }

    @Override
    public int idx() {
        return ADD_SHIELD_IDX;
    }

    @Override
    public final void applyMe(final Hermetica game) {
        final int to = cell();
        final int adeptIdx = Hermetica.ADEPT_IDX[game.mover];

        // The adept is marked at its current cell with step code 2, the same code MoveAdept passes
        // when the adept moves.
        game.markMoved(adeptIdx, game.pieces[adeptIdx], 2);
        game.capture(to);

        // Capture runs before the write. The hash key is XORed in only after the write because the
        // key is indexed by the new cell value.
        game.board[to] = Hermetica.toCellValue(0, game.mover, -1);
        game.hash ^= game.hashes[game.board[to]][to];

        game.pieces[Hermetica.SHIELD_IDX[game.mover]] = to;

        if (game.stepsRemaining == 0) {
            game.nextAction();
        } else {
            // When steps remain, the shield-deployed flag is toggled into the hash together with
            // the field so both stay in step.
            game.hash ^= game.phashes[0];
            game.isShieldDeployed = true;
        }
    }
}
