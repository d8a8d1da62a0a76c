/*
 * An Add targeting ray[ridx] that keeps the ray and index so applyAction can flip the cells before
 * it.
 */
package game.rey_alicea.desdemona;

import aiai.core.action.hashless.Add;

public class AddFlip extends Add {

    final int[] ray;
    final int ridx;

    public static final int IDX = 15;

    public AddFlip(int ridx, int[] ray) {
        super(ray[ridx]);
        this.ridx = ridx;
        this.ray = ray;
    }

    @Override
    public int idx() {
        return IDX;
    }
}
