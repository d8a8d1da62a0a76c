/*
 * A square orthogonal grid whose four corner cells, ids 0, COLS-1, ROWS*COLS-COLS and ROWS*COLS-1,
 * are passed to unlink after the standard adjacencies are set.
 */
package game.nestor.fuse;

import world.topology.SquareOrtho;

public class FuseTopology extends SquareOrtho
{

	@Override
	public void setAdjacencies()
	{
        super.setAdjacencies();
    	// Eliminate corner adjacencies
    	final int COLS = this.dimensions[0];
    	final int ROWS = this.dimensions[1];
    	unlink(0);
    	unlink(COLS-1);
    	unlink(ROWS*COLS - 1);
    	unlink(ROWS*COLS - COLS);
	}
}
