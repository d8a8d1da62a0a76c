/*
 * Draws the board grid for this game. The outer frame is drawn in two tones, then each playable
 * cell's hexagon outline is drawn twice with a small offset, once in hi and once in lo, so every
 * line appears doubled. drawGrid calls prepare before it reads the inherited dX, dY, frame,
 * origin, rows and cols.
 */
package game.cduncan.exohex;

import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;

public class HexHexBoard extends world.board.skin.HexHexBoard
{
	@Override
	public void drawGrid(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) 
	{
		prepare(width,height);
		
		// Half the column step across and two thirds of the row step up; with dX=30 and dY=24 this
		// gives cX=15 and cY=16, so the north vertex sits 16 pixels above the centre.
		final int cX = dX / 2,	// cell vertex offsets
			cY = dY * 2 / 3;
		Stroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        g2dBoard.setStroke(stroke);

		// Frame edges 4-5, 5-0 and 0-1 go in hi, the other three in lo.
		g2dBoard.setPaint(hi);
		g2dBoard.drawLine(frame[4].x, frame[4].y, frame[5].x, frame[5].y);
		g2dBoard.drawLine(frame[5].x, frame[5].y, frame[0].x, frame[0].y);
		g2dBoard.drawLine(frame[0].x, frame[0].y, frame[1].x, frame[1].y);
		
		g2dBoard.setPaint(lo);
		g2dBoard.drawLine(frame[1].x, frame[1].y, frame[2].x, frame[2].y);
		g2dBoard.drawLine(frame[2].x, frame[2].y, frame[3].x, frame[3].y);
		g2dBoard.drawLine(frame[3].x, frame[3].y, frame[4].x, frame[4].y);
		
		Point[] cell = new Point[6];
		//                  x        y
		cell[0] = new Point(0,       -cY); // N
		cell[1] = new Point(+cX, -cY/2); // NE
		cell[2] = new Point(+cX, +cY/2); // SE
		cell[3] = new Point(0,       +cY); // S
		cell[4] = new Point(-cX, +cY/2); // SW
		cell[5] = new Point(-cX, -cY/2); // NW
		
		g2dBoard.setPaint(hi);
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				if (isOnBoard(t,row,col))
				{
					Point pixel = pixel(dX,dY,origin,row,col);
					// The hi pass is shifted one pixel right and up; the lo pass below keeps x and
					// goes one pixel higher again, so each outline shows as two adjacent lines.
					int pX = pixel.x + 1, pY = pixel.y - 1;
					// Four edges are always drawn; SE and SW only when the cell at row-1 with
					// col+1 or col is off the grid, so edges shared with those cells are drawn
					// once.
					g2dBoard.drawLine(pX+cell[4].x, pY+cell[4].y, pX+cell[5].x, pY+cell[5].y);	// W
					g2dBoard.drawLine(pX+cell[5].x, pY+cell[5].y, pX+cell[0].x, pY+cell[0].y);	// NW
					g2dBoard.drawLine(pX+cell[0].x, pY+cell[0].y, pX+cell[1].x, pY+cell[1].y);	// NE
					g2dBoard.drawLine(pX+cell[1].x, pY+cell[1].y, pX+cell[2].x, pY+cell[2].y);	// E
					if (!isOnBoard(t,row-1,col+1))
					{
						g2dBoard.drawLine(pX+cell[2].x, pY+cell[2].y, pX+cell[3].x, pY+cell[3].y);	// SE
					}
					if (!isOnBoard(t,row-1,col))
					{
						g2dBoard.drawLine(pX+cell[3].x, pY+cell[3].y, pX+cell[4].x, pY+cell[4].y);	// SW
					}
				}
			}
		}
		
		
		g2dBoard.setPaint(lo);
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				if (isOnBoard(t,row,col))
				{
					Point pixel = pixel(dX,dY,origin,row,col);
					int pX = pixel.x, pY = pixel.y - 2;
					g2dBoard.drawLine(pX+cell[4].x, pY+cell[4].y, pX+cell[5].x, pY+cell[5].y);	// W
					g2dBoard.drawLine(pX+cell[5].x, pY+cell[5].y, pX+cell[0].x, pY+cell[0].y);	// NW
					g2dBoard.drawLine(pX+cell[0].x, pY+cell[0].y, pX+cell[1].x, pY+cell[1].y);	// NE
					g2dBoard.drawLine(pX+cell[1].x, pY+cell[1].y, pX+cell[2].x, pY+cell[2].y);	// E
					if (!isOnBoard(t,row-1,col+1))
					{
						g2dBoard.drawLine(pX+cell[2].x, pY+cell[2].y, pX+cell[3].x, pY+cell[3].y);	// SE
					}
					if (!isOnBoard(t,row-1,col))
					{
						g2dBoard.drawLine(pX+cell[3].x, pY+cell[3].y, pX+cell[4].x, pY+cell[4].y);	// SW
					}
				}
			}
		}
	}
	
	private static boolean isOnBoard(Topology t, int row, int col)
	{
		// Cells with four or fewer neighbours count as off the grid and get no outline of their
		// own. onBoard and calcCellId take the column first.
		return t.onBoard(col,row) && t.neighbours()[t.calcCellId(col,row)].length > 4;
	}
}
