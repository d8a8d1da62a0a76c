/*
 * A pass action identified by index 8 that reports a priority of 100.
 */
package game.cooperj.homeworlds;

import aiai.core.action.hashless.Pass;

public class VoluntaryPass extends Pass {
    public static final int IDX = 8;

    @Override
    public int priority() {
        return 100;
    }

    @Override
    public int idx() {
        return IDX;
    }

}
