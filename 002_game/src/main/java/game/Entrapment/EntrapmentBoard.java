/*
 * Draws a rectangular grid with a translucent square on each cell, and adds barrier midpoints to
 * the base cell positions. Gaps between horizontally adjacent cells are appended first, row by
 * row, then gaps between vertically adjacent cells. internalToDisplay indexes this same order, so
 * its formulas must keep matching these loops.
 */
package game.Entrapment;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import world.board.skin.RectangleBoard;

public class EntrapmentBoard extends RectangleBoard
{

	@Override
	public void drawBoard(Graphics2D g2d,Topology t,int width,int height,Color edgeColour,Color fillColour)
	{
		super.drawBoard(g2d,t,width,height,edgeColour,fillColour);
		
		// Half the side length of the cell square
		int D = 5*spacing/12;
		List<XYZ> positions = createPositions(t,width,height);
		// Now draw a filled rectangle at each cell
		g2d.setColor(new Color(0,0,0,100));
        for (int cell=0; cell < t.cellCount(); cell++)
        {
        	XYZ pos = positions.get(cell);
        	g2d.fillRect(pos.x - D, pos.y - D, 2 * D, 2 * D);
        }
	}

	@Override
	public List<XYZ> createPositions(Topology t, int width, int height)
	{
		List<XYZ> positions = super.createPositions(t, width, height);
		
		int ROWS = t.dimensions()[1];
		int COLS = t.dimensions()[0];
		
		// Add the barrier positions between horizontally adjacent cells
		for (int row=0; row<ROWS; row++)
		for (int col=0; col<COLS-1; col++)
		{
			int cell1 = t.calcCellId(col,row);
			int cell2 = t.calcCellId(col + 1,row);
			XYZ pos1 = positions.get(cell1);
			XYZ pos2 = positions.get(cell2);
			positions.add(new XYZ((pos1.x + pos2.x)/2,(pos1.y + pos2.y)/2));		
		}

		// Add the barrier positions between vertically adjacent cells
		for (int row=0; row<ROWS-1; row++)
		for (int col=0; col<COLS; col++)
		{
			int cell1 = t.calcCellId(col,row);
			int cell2 = t.calcCellId(col,row+1);
			XYZ pos1 = positions.get(cell1);
			XYZ pos2 = positions.get(cell2);
			positions.add(new XYZ((pos1.x + pos2.x)/2,(pos1.y + pos2.y)/2));		
		}
		
		// Return the completed list of positions
		return positions;
	}
	
	public static int internalToDisplay(Topology t,int cell,int dirn)
	{
	    int[] coords      = t.getCell(cell).gridPos;
	    final int ROWS = t.dimensions()[1];
	    final int COLS = t.dimensions()[0];
	   
	    if (dirn == 0)
	      return t.cellCount() + ROWS * (COLS - 1) + COLS * coords[1] + coords[0];

	    // Other directions index the horizontal-gap block, so the same cell gives 42+6+2 = 50.
	    return t.cellCount() + coords[1] * (COLS - 1) + coords[0];
	}
}
