/*
 * Models an add as a cell plus a direction index; its notation is the cell description followed by
 * the direction name.
 */
package game.Skjuub;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public class SkjuubAddAction extends Add implements SkjuubAction {
    final int dirn;

    public SkjuubAddAction(long relhash, int cell, int dirn) {
        super(relhash, cell);
        this.dirn = dirn;
    }

    @Override
    public String notation(Domain resolver) {
        // The resolver must be a Game, or the cast throws ClassCastException.
        return ((Game)resolver).topology().cellToDescription(toCell(resolver)) +
               ((Game)resolver).topology().directionName(dirn);
    }

    @Override
    public int getSignature() {
        return -1;
    }

    @Override
    public SkjuubActionType getActionType() {
        return SkjuubActionType.ADD;
    }
}
