/*
 * Drawing helpers and position tables shared by grids that show a pattern on an n by n diagram of
 * equal cells. Subclasses call drawCentre to mark the middle cell and drawGridLines to draw
 * borders over their fills.
 */
package game.NaviaDratp2.grid;

import aiai.core.graphics.Colours;

import game.NaviaDratp2.Constants;

import java.awt.Graphics2D;
import java.awt.Polygon;

public abstract class BaseGrid implements Grid
{
	/**
	 * Eight unit (x, y) steps listed clockwise from up-left, taking y as increasing upward.
	 */
	static final int[][] LINES = new int[][] 
				{
					new int[]{-1,  1},
					new int[]{ 0,  1},
					new int[]{ 1,  1},
					new int[]{ 1,  0},
					new int[]{ 1, -1},
					new int[]{ 0, -1},
					new int[]{-1, -1},
					new int[]{-1,  0},
				};
	
	/**
	 * Offsets for the 25 positions in a 5 x 5 grid.
	 */
	static final int[][] OFFSETS = new int[][]
				{
					new int[]{-2,  2},		// 00
					new int[]{-1,  2},		// 01
					new int[]{ 0,  2},		// 02
					new int[]{ 1,  2},		// 03
					new int[]{ 2,  2},		// 04
					new int[]{-2,  1},		// 05
					new int[]{-1,  1},		// 06
					new int[]{ 0,  1},		// 07
					new int[]{ 1,  1},		// 08
					new int[]{ 2,  1},		// 09
					new int[]{-2,  0},		// 10
					new int[]{-1,  0},		// 11
					new int[]{ 0,  0},		// 12
					new int[]{ 1,  0},		// 13
					new int[]{ 2,  0},		// 14
					new int[]{-2, -1},		// 15
					new int[]{-1, -1},		// 16
					new int[]{ 0, -1},		// 17
					new int[]{ 1, -1},		// 18
					new int[]{ 2, -1},		// 19
					new int[]{-2, -2},		// 20
					new int[]{-1, -2},		// 21
					new int[]{ 0, -2},		// 22
					new int[]{ 1, -2},		// 23
					new int[]{ 2, -2},		// 24
				};
	
	
	/**
	 * Draw highlight shape in centre of grid.
	 */
	void drawCentre(final Graphics2D g2d,final int offx,final int offy,final int w,final int h,final int n)
	{
		// With w=h=100 and n=5, dx=dy=20, x1=offx+41, x2=offx+59, y1=offy+41 and y2=offy+60, so
		// the fill is 18 by 18 pixels inside the centre cell's borders.
		final int dx = w / n;
		final int dy = h / n;
		
		final int x1 = offx + (w / 2) - (dx / 2) + 1;
		final int x2 = x1 + dx - 2;
		final int y1 = offy + (h / 2) - (dy / 2) + 1;
		final int y2 = y1 + dy - 1;
		
		g2d.setColor(Constants.C_GRID_MOVE);
		g2d.fillRect(x1,y1,dx-2,dy-2);
		
		g2d.setColor(Colours.RED.getColour());
		// The points are bottom-left, top-middle and bottom-right, so the triangle points upward.
		final Polygon triangle = new Polygon(new int[]{x1,(x2 + x1) / 2,x2},new int[]{y2,y1,y2},3);
		g2d.fill(triangle);
	}
	
	/**
	 * Draw the grid lines for a simple square grid.
	 */
	void drawGridLines(final Graphics2D g2d,final int offx,final int offy,final int w,final int h,final int n)
	{
		g2d.setColor(Colours.BLACK.getColour());
		final int dx = w / n;
		final int dy = h / n;
		
		// The last line in each direction falls at n*dx or n*dy, which lies short of the far edge
		// when w or h is not a multiple of n.
		for (int i = 0; i < n+1; ++i)
		{
			g2d.drawLine(offx, offy + i*dy, offx+w, offy + i*dy);
			g2d.drawLine(offx + i*dx, offy,  offx + i*dx, offy + h);
		}
	}
}
