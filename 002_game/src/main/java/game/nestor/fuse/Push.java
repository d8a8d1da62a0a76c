/*
 * A translate action that also carries the radial direction index and the number of cells along
 * that line the push travels.
 */
package game.nestor.fuse;

import aiai.core.action.hashless.Translate;

public class Push extends Translate
{
	final int direction;
	final int distance;
	
    public static final int IDX = 1;

    public Push(int from, int to, int direction, int dist)
    {
        super(from, to);
        this.direction = direction;
        this.distance = dist;
    }


    @Override
    public int idx()
    {
    	return IDX;
    }
}
