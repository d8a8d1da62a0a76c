/*
 * Represents removing a piece from one cell as a Skjuub action, with its notation and type tag.
 */
package game.Skjuub;

import aiai.core.action.standard.Remove;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public class SkjuubRemoveAction extends Remove implements SkjuubAction {

    public SkjuubRemoveAction(long abshash, long relhash, int cell) {
        // Only the relative hash and the cell reach the base class, and the from and to cells are
        // both that cell.
        super(relhash, cell);
    }

    @Override
    public String notation(Domain resolver) {
        // The notation is a minus sign followed by the topology's description of the cell.
        return "-" + ((Game) resolver).topology().cellToDescription(fromCell(resolver));
    }

    @Override
    public int fromCell(Domain resolver) {
        return cell();
    }

    @Override
    public int toCell(Domain resolver) {
        return cell(); // to==from
    }

    @Override
    public int getSignature() {
        return -1;
    }

    @Override
    public SkjuubActionType getActionType() {
        return SkjuubActionType.REMOVE;
    }

}
