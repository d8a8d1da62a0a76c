/*
 * Represents a chosen teleport destination as a move between two cells, shown, written and keyed
 * like the T action, with the target cell's description in its notation.
 */
package game.Robots;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;

public class RobotsTeleport extends Translate {
    
    public RobotsTeleport(int from, int to) {
        super(from, to);
    }

    @Override
    public String notation(Domain resolver) {
        return RobotsActionTypes.T.description + "-" + ((RobotsGame) resolver).topology().cellToDescription(getTo());
    }
    
    @Override
    public ActionDisplayType displayType() {
        return RobotsActionTypes.T.displayType;
    }

    @Override
    public boolean isKeyCode(Domain resolver, int code) {
        // Accepts any key bound to the T action.
        for(int key : RobotsActionTypes.T.keyPresses) {
            if (code == key) {
                return true;
            }
        }
        return false;
    }
}
