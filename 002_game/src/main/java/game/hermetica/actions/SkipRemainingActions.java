/*
 * Ends the whole turn. It clears any pending shield-deployed flag or water target, each together
 * with its hash key, and then calls advancePlayer.
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Option;
import aiai.core.domain.Domain;

import game.hermetica.Hermetica;

public class SkipRemainingActions extends Option implements HermeticaAction {
    public SkipRemainingActions() {
        super(2, "End Turn");
    }

    @Override
    public int idx() {
        return SKIP_IDX;
    }

    @Override
    public String notation(final Domain resolver) {
        return "End Turn";
    }

    @Override
    public void applyMe(final Hermetica game) {
        if (game.isShieldDeployed) {
            game.hash ^= game.phashes[0];
            game.isShieldDeployed = false;
        }
        // waterTarget is -1 when unset, so a key is removed only for a stored target.
        if (game.waterTarget >= 0) {
            game.hash ^= game.hashes[23][game.waterTarget];
            game.waterTarget = -1;
        }
        game.advancePlayer();
    }
}
