/*
 * Draws the Looper board: a wood backdrop slightly larger than the grid, then short coloured stubs
 * off each edge point, then the grid itself.
 */
package game.cduncan.looper;

import aiai.core.graphics.WoodTexture;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.GoBoard;
import world.board.skin.components.Grids;

public class LooperBoard extends GoBoard
{
	@Override
	public void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi)
	{
		prepare(t,width,height);
	
		// The texture is spacing/2 wider and taller than sW by sH and is shifted spacing/4 up and
		// left, which leaves a quarter-spacing border on each side.
		BufferedImage imgWood = new WoodTexture(sW+(spacing/2),sH+(spacing/2),lo,hi);
		g2d.drawImage(imgWood, offsetX-(spacing/4), offsetY-(spacing/4), null);
	}
	
	@Override
	public void drawGrid(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi)
	{
		prepare(t,width,height);

		// Stubs are 5/8 of a spacing long, for example 25 pixels at spacing 40. Side 0 points
		// outward from the first row or column, side 1 from the last.
		int delta = spacing*5/8;
		int by,bx;
		
		by = offsetY+marginY;
		bx = offsetX+marginX;
		for (int side = 0, y = by; side < 2; side++, y += spacing*(rows-1))
		{
			int yEnd = y + (side == 0 ? -delta : delta);
			for (int c = 0; c < cols; c++)
			{
				int x = bx+spacing*c;
				// Column stubs are blue on even columns, while row stubs are blue on odd rows.
				g2d.setPaint((c & 1) == 0 ? Color.BLUE : Color.RED);
				g2d.drawLine(x, y, x, yEnd);
			}
		}
		
		for (int side = 0, x = bx; side < 2; side++, x += spacing*(cols-1))
		{
			int xEnd = x + (side == 0 ? -delta : delta);
			for (int r = 0; r < rows; r++)
			{
				int y = by+spacing*r;
				g2d.setPaint((r & 1) != 0 ? Color.BLUE : Color.RED);
				g2d.drawLine(x, y, xEnd, y);
			}
		}
			
		Grids.rectangleGrid(g2d,width,height,offsetX+marginX,offsetY+marginY,cols-1,rows-1,spacing,spacing,null,lo,hi,false);
	}
}
