package world.board.skin.components;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.util.List;

/**
 * Static helpers that work out the pixel positions of the cells of a grid; the class is never
 * instantiated.
 */
public final class Cells
	{
	/**
	 * Blocks instantiation.
	 */
	private Cells()
		{
		// never
		}

	/**
	 * Adds one position per cell, in cell id order, for a square grid whose cell (0,0) is at
	 * (x0, y0) and whose cells are spacing apart. With flipY, y is measured up from the bottom of
	 * the image, so row 0 is the bottom row.
	 */
	public static void generateCells(final List<XYZ> positions, final Topology t, final int x0, final int y0, final int width, final int height, final int spacing, final boolean flipY)
		{
		for (int cell = 0; cell < t.cellCount(); cell++)
			{
			final int[] coords = t.getCell(cell).gridPos;
			final int x = x0 + coords[0] * spacing;
			// With flipY, the -1 puts y0 = 0 on the last pixel row. For example, height 500, y0
			// 10, row 2 and spacing 30 give y = 429.
			final int y = flipY ? height - y0 - coords[1] * spacing - 1 : y0 + coords[1] * spacing;
			positions.add(new XYZ(x, y));
			}
		}
	}
