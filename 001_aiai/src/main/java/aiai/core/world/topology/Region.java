package aiai.core.world.topology;

/**
 * A named set of cells of a topology, such as an edge of the board.
 */
public class Region
	{
	public final String name;
	public final int[] cellIds;

	public Region(String name, int[] cellIds)
		{
		this.name = name;
		this.cellIds = cellIds;
		}

	public boolean contains(int cellId)
		{
		// Linear scan over cellIds. Duplicate ids do no harm.
		for (int c : cellIds) if (c == cellId) return true;
		return false;
		}
	}
