/*
 * Uses SquareAll's adjacencies, then unlinks the four corner cells of the width-by-height grid.
 */
package game.xoliba;

import world.topology.SquareAll;

public class XolibaTopology extends SquareAll {

	@Override
	public void setAdjacencies()
    {
        super.setAdjacencies();

        unlink(0);
        unlink(dimensions[0]-1);
        unlink(dimensions[0]*dimensions[1]-1);
        unlink(dimensions[0]*dimensions[1]-dimensions[0]);
    }

}
