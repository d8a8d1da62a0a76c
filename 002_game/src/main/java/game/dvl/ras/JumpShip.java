/*
 * A from-to move with index 1, which the game applies as a pirate changing ships.
 */
package game.dvl.ras;

import aiai.core.action.hashless.Translate;

public class JumpShip extends Translate {

    public static final int IDX = 1;

    public JumpShip(final int from, final int to) {
        super(from, to);
    }

    @Override
    public int idx() {
        return IDX;
    }
}
