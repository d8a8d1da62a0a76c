/*
 * Resigns for the mover: resign() records the resignation and advancePlayer passes the turn. It
 * reports SKIP_IDX as its type.
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Option;
import aiai.core.domain.Domain;

import game.hermetica.Hermetica;

public final class Resign extends Option implements HermeticaAction {
    public Resign() {
        super(3, "Resign");
    }

    @Override
    public int idx() {
        return SKIP_IDX;
    }

    @Override
    public String notation(final Domain resolver) {
        return "Resign";
    }

    @Override
    public void applyMe(final Hermetica game) {
        game.resign();
        game.advancePlayer();
    }
}
