package game.clark_corey.slither;

import aiai.core.action.hashless.Translate;

/**
 * A Translate from one cell to another that also records a direction; every instance reports the
 * fixed IDX from idx().
 */
public class RestrictedMove extends Translate {
    final int direction;

    public RestrictedMove(int from, int to, int direction){
        super(from, to);
        this.direction = direction;
    }
    @Override
    public int idx() {
        return IDX;
    }
    /**
     * Identifies this action type through idx(), regardless of from, to or direction.
     */
    public static final int IDX = 1013;
}
