/*
 * A one-cell removal action with index 2. fromCell and toCell both return the stored cell, so the
 * game reads the scuppered cell through fromCell, and the action is displayed as a REMOVE.
 */
package game.dvl.ras;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public class Scupper extends AbstractActionInstance {

    /**
     * Set once by the constructor; cell() returns the same value.
     */
    final int cell;
    public static final int IDX = 2;

    public Scupper(final int cell) {
        this.cell = cell;
    }

    @Override
    public int fromCell(final Domain resolver) {
        return cell;
    }

    @Override
    public int toCell(final Domain resolver) {
        return cell;
    }

    @Override
    public String notation(final Domain resolver) {
        return "Scupper " + ((Game) resolver).topology().cellToDescription(fromCell(resolver));
    }

    @Override
    public ActionDisplayType displayType() {
        return ActionDisplayType.REMOVE;
    }

    public int cell() {
        return cell;
    }

    @Override
    public int idx() {
        return IDX;
    }
}
