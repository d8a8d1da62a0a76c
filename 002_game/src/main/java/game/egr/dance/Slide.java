/*
 * A one-step Translate onto an empty cell that is first along a radial.
 */
package game.egr.dance;

import aiai.core.action.hashless.Translate;

public class Slide extends Translate {
    public static final int IDX = 1002;

    public Slide(final int from, final int to) {
        super(from, to);
    }

    @Override
    public int idx() {
        return IDX;
    }
}
