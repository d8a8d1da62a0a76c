package search.test;

import aiai.core.world.topology.Topology;

/**
 * Copies the opponent's last move reflected in the Y axis: the column is mirrored left to right
 * and the row kept. Only rectangular grids can be reflected; elsewhere cells are kept as they are.
 */
public class ReflectY extends Mirror
{
	@Override
	protected int newCell(Topology t, int oldCell)
	{
		// Axis 0 is the column, so the column is mirrored left to right and the row is kept.
		return ReflectX.reflect(t, oldCell, 0);
	}

	@Override
	protected String displayName()
	{
		return "Mirror player; copies reflected in the Y axis.";
	}

	@Override
	public String toString()
	{
		return "Reflection (Y axis)";
	}
}
