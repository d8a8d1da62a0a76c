/*
 * Ends only the current action. It does the same clean-up of the shield flag and water target as
 * End Turn but finishes with nextAction instead of advancePlayer.
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Option;
import aiai.core.domain.Domain;

import game.hermetica.Hermetica;

public final class SkipRemainingSteps extends Option implements HermeticaAction {
    public SkipRemainingSteps() {
        super(1, "End Action");
    }

    @Override
    public int idx() {
        return SKIP_IDX;
    }

    @Override
    public String notation(final Domain resolver) {
        return "End Action";
    }

    @Override
    public void applyMe(final Hermetica game) {
        // Each piece of pending state is cleared together with its hash key, so the hash drops the
        // key when the state goes.
        if (game.isShieldDeployed) {
            game.hash ^= game.phashes[0];
            game.isShieldDeployed = false;
        }
        if (game.waterTarget >= 0) {
            game.hash ^= game.hashes[23][game.waterTarget];
            game.waterTarget = -1;
        }
        game.nextAction();
    }
}
