/*
 * Turns a cell id into the pixel centre of its square, flipping rows so row 0 is drawn at the
 * bottom; ids outside the board give null.
 */
package game.variable;

import aiai.core.graphics.XYZ;

public final class VariableUtils
{
	public static final XYZ location(VariableBoardGame game,
							 int cellSize, int offX, int offY, int cellId)
	{
		if (cellId< 0 || cellId>= game.size()) return null;

		int row = cellId / game.cols();
		int col = cellId % game.cols();
		
		int invertedRow = (game.rows()-1)-row;

		// Invert rows so 0,0 ends up at bottom left
		return new XYZ(offX+(cellSize*col) + cellSize / 2,
				offY+(cellSize*invertedRow) + cellSize / 2);
	}


}
