package search.test;

import aiai.core.world.topology.Topology;

/**
 * Copies the opponent's last move reflected in the X axis: the row is mirrored top to bottom and
 * the column kept. Only rectangular grids can be reflected; elsewhere cells are kept as they are.
 */
public class ReflectX extends Mirror
{
	@Override
	protected int newCell(Topology t, int oldCell)
	{
		return reflect(t, oldCell, 1);
	}

	/**
	 * Mirrors one coordinate of the cell: 0 is the column, 1 the row, with cells numbered row by row
	 * (column changing fastest). On 8 columns and 8 rows, reflecting cell 19 (3,2) in the row gives
	 * (3,5), cell 43.
	 */
	static int reflect(Topology t, int oldCell, int axis)
	{
		// Negative cells stand for "no cell" and are passed through unchanged.
		if (oldCell < 0)
			return oldCell;

		int[] dims = t.dimensions();
		// Only a grid of exactly dims[0] by dims[1] cells can be reflected; other shapes, and
		// cells past the last, are returned unchanged.
		if (dims == null || dims.length != 2 || dims[0] * dims[1] != t.cellCount() || oldCell >= t.cellCount())
			return oldCell;

		int[] coords = { oldCell % dims[0], oldCell / dims[0] };
		// Mirrors the chosen coordinate: on 8 rows, row 2 becomes 8 - 1 - 2 = 5.
		coords[axis] = dims[axis] - 1 - coords[axis];
		return t.calcCellId(coords);
	}

	@Override
	protected String displayName()
	{
		return "Mirror player; copies reflected in the X axis.";
	}

	@Override
	public String toString()
	{
		return "Reflection (X axis)";
	}
}
