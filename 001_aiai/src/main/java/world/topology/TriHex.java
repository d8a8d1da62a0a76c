package world.topology;

/**
 * A triangle of hexagonal cells, size cells to a side, as played in Y: the cells of the size by
 * size Hex grid whose column plus row is less than size.
 */
public class TriHex extends Hex
	{
	@Override
	protected void setAdjacencies()
		{
		// The full Hex links come first, so unlink can cut the cells outside the triangle.
		super.setAdjacencies();
		for (int cell = 0; cell < cellCount; cell++)
			{
			int[] coords = calcCoords(cell);
			// Only dimensions[0] is read. Size 5 keeps the 15 cells with column plus row below 5
			// out of 25.
			if (coords[0] + coords[1] >= dimensions[0]) unlink(cell);
			}
		}
	}
