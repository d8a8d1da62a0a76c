/*
 * A Translate from one cell to another that also keeps the direction index applyAction uses to
 * steer pushes.
 */
package game.chase;

import aiai.core.action.hashless.Translate;

public class ChaseMove extends Translate
{
    final int dirn;
    public ChaseMove(int from, int to, int dirn)
    {
        super(from, to);
        this.dirn = dirn;
    }
    
    public static final int IDX = 10013;
    @Override
    public int idx()
    {
        return IDX;
    }
}
