/*
 * Wraps one RobotsActionTypes value as a game action, reading the player's position from the
 * RobotsGame passed in to report source and target cells. Moves target the adjacent cell in the
 * type's direction, and shots target the cell that sightBlaster returns for that direction.
 * Teleport, pass and last stand have no target.
 */
package game.Robots;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;

public class RobotsAction extends AbstractActionInstance {
    final RobotsActionTypes type;

    public RobotsAction(RobotsActionTypes type) {
        this.type = type;
    }

    @Override public String notation(Domain resolver) {
        return type.description;
    }

    @Override public int fromCell(Domain resolver) {
        RobotsGame game = (RobotsGame)resolver;
        return game.topology().calcCellId(game.pX, game.pY);
    }

    @Override public int toCell(Domain resolver) {
        RobotsGame game = (RobotsGame)resolver;
        switch (type) {
            // Moves add the type's offset to the player position, so with the player at (3, 4), NE
            // targets (4, 5).
            case N: case E: case S: case W: case NE: case SE: case SW: case NW:
                return game.topology().calcCellId(game.pX + type.dX, game.pY + type.dY);
            case T: case P: case WAIT:
                // -1 marks actions without a target cell.
                return -1;
            case XN: case XE: case XS: case XW: case XNE: case XSE: case XSW: case XNW:
                return game.sightBlaster(type.dX, type.dY);
        }
        // Every current constant is handled above, so this return is only a fallback.
        return -1;
    }

    @Override public ActionDisplayType displayType() {
        return type.displayType;
    }

    @Override public boolean isKeyCode(Domain resolver, int code) {
        // True when the code matches any key listed for the type.
        for(int key : type.keyPresses) {
            if(code == key) {
                return true;
            }
        }
        return false;
    }
}
