/*
 * Takes square adjacency with all directions, then cuts every link joining cells in different 4x4
 * quadrants of the 8x8 grid.
 */
package game.shobu;

import world.topology.SquareAll;

public class ShobuTopology extends SquareAll
{
	
	public void setAdjacencies()
	{
		super.setAdjacencies();
		for(int from=0;from<cellCount;from++)
		{
			for(int d=0;d<directions.length;d++)
			{
				int to = adjacencies[from][d];
				if ((to >=0) && ( (isRight(from) != isRight(to)) || (isTop(from) != isTop(to)) ))
				{
					adjacencies[from][d] = -1;
					// The reverse link is cut too, so neighbour pairs stay symmetric.
					adjacencies[to][opp(d)] = -1;
				}
			}
		}
	}
	
	private static final boolean isRight(int cell)
	{
		// Bit 2 of the index is set for columns 4-7.
		if ((cell & 0x04) > 0) return true;
		return false;
	}
	
	private static final boolean isTop(int cell)
	{
		// The row is the index divided by eight; rows 4-7 count as top.
		if ((cell >>> 3) > 3) return true;
		return false;
	}
}
