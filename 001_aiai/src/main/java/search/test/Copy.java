package search.test;

import aiai.core.world.topology.Topology;

/**
 * Plays the opponent's last move again on the same cells, if that is legal.
 */
public class Copy extends Mirror
{
	@Override
	protected int newCell(Topology t, int oldCell)
	{
		// The cell is returned unchanged, so the move is replayed exactly where the opponent
		// played it.
		return oldCell;
	}

	@Override
	protected String displayName()
	{
		return "Copy player; repeats the opponent's move on the same cells.";
	}

	@Override
	public String toString()
	{
		return "Copy";
	}
}
