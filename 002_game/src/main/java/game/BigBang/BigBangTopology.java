package game.BigBang;

import world.topology.HexHex;

/**
 * Need to remove the four dead cells from the connections even though they
 * are allocated.
 */
public class BigBangTopology extends HexHex
{
	@Override
	public void setAdjacencies()
	{
		super.setAdjacencies();
		// These four cells are allocated but are not part of the playing area.
		unlink(4);
		unlink(11);

		unlink(103);
		unlink(96);
	}
}
