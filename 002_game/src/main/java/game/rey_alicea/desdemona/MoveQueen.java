/*
 * A Translate that also records which queen moves, as an index into queens[mover].
 */
package game.rey_alicea.desdemona;

import aiai.core.action.hashless.Translate;

public class MoveQueen extends Translate {

    final int idx;

    public static final int IDX = 1;

    public MoveQueen(int idx, int from, int to) {
        super(from, to);
        this.idx = idx;
    }

    @Override
    public int idx() {
        return IDX;
    }
}
