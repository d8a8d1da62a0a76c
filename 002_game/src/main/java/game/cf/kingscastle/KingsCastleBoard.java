/*
 * Draws the hex-hex grid for the castle board as a bevelled relief. The outer frame gets the light
 * colour on its upper three edges and the dark colour on its lower three. Every on-board cell
 * outline is then drawn twice: once in the light colour shifted one pixel right and up, then in
 * the dark colour shifted two pixels up. drawGrid calls prepare before it reads the inherited dX,
 * dY, frame, origin, rows and cols.
 */
package game.cf.kingscastle;

import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;

import world.board.skin.HexHexBoard;

/**
* <p>
* Class: KingsCastleBoard.<br>
* </p>
*/
public class KingsCastleBoard extends HexHexBoard {

	@Override
	public void drawGrid(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) {
		prepare(width,height);
		// Half the column pitch and two-thirds of the row pitch give a point-topped hexagon. For
		// example, dX=30 and dY=27 give cX=15 and cY=18, so the top vertex sits 18 pixels above
		// the centre and the side vertices 9 above and below it.
		int cX = dX/2;
		int cY = 2*dY/3;
		Stroke	stroke=new BasicStroke(1.0F,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND);
		g2dBoard.setStroke(stroke);
		// Vertex offsets from the cell centre, starting at the top and going round; each drawn
		// edge joins cell[i] to cell[(i+1)%6].
		Point[] cell=new Point[6];
		cell[0]=new Point(	0,		-cY);
		cell[1]=new Point(	cX,		-cY/2);
		cell[2]=new Point(	cX,		cY/2);
		cell[3]=new Point(	0,		cY);
		cell[4]=new Point(	-cX,	cY/2);
		cell[5]=new Point(	-cX,	-cY/2);
		g2dBoard.setPaint(hi);
		g2dBoard.drawLine(frame[4].x,frame[4].y,frame[5].x,frame[5].y);
		g2dBoard.drawLine(frame[5].x,frame[5].y,frame[0].x,frame[0].y);
		g2dBoard.drawLine(frame[0].x,frame[0].y,frame[1].x,frame[1].y);
		g2dBoard.setPaint(lo);
		g2dBoard.drawLine(frame[1].x,frame[1].y,frame[2].x,frame[2].y);
		g2dBoard.drawLine(frame[2].x,frame[2].y,frame[3].x,frame[3].y);
		g2dBoard.drawLine(frame[3].x,frame[3].y,frame[4].x,frame[4].y);
		
		g2dBoard.setPaint(hi);
		for (int row=0; row<rows; row++)
			for (int col=0; col<cols; col++)
				if (isOnBoard(t,row,col)) {
					Point pixel=pixel(dX,dY,origin,row,col);
					int pX= pixel.x+1;
					int pY= pixel.y-1;
					g2dBoard.drawLine(pX+cell[4].x,pY+cell[4].y,pX+cell[5].x,pY+cell[5].y);
		            g2dBoard.drawLine(pX+cell[5].x,pY+cell[5].y,pX+cell[0].x,pY+cell[0].y);
		            g2dBoard.drawLine(pX+cell[0].x,pY+cell[0].y,pX+cell[1].x,pY+cell[1].y);
		            g2dBoard.drawLine(pX+cell[1].x,pY+cell[1].y,pX+cell[2].x,pY+cell[2].y);
		            // The two lower edges are drawn only where no neighbour sits below, so shared
		            // edges are not stroked twice.
		            if (!isOnBoard(t,row-1,col+1))
		            	g2dBoard.drawLine(pX+cell[2].x,pY+cell[2].y,pX+cell[3].x,pY+cell[3].y);
		            if (!isOnBoard(t,row-1,col))
		            	g2dBoard.drawLine(pX+cell[3].x,pY+cell[3].y,pX+cell[4].x,pY+cell[4].y);
		        }
		g2dBoard.setPaint(lo);
		// The dark pass repeats the same edges at a different offset, so each light stroke has a
		// dark stroke one pixel away diagonally.
		for (int row=0; row<rows; row++)
			for (int col=0; col<cols; col++)
				if (isOnBoard(t,row,col)) {
					Point pixel=pixel(dX,dY,origin,row,col);
					int pX= pixel.x;
					int pY= pixel.y-2;
					g2dBoard.drawLine(pX+cell[4].x,pY+cell[4].y,pX+cell[5].x,pY+cell[5].y);
		            g2dBoard.drawLine(pX+cell[5].x,pY+cell[5].y,pX+cell[0].x,pY+cell[0].y);
		            g2dBoard.drawLine(pX+cell[0].x,pY+cell[0].y,pX+cell[1].x,pY+cell[1].y);
		            g2dBoard.drawLine(pX+cell[1].x,pY+cell[1].y,pX+cell[2].x,pY+cell[2].y);
		            if (!isOnBoard(t,row-1,col+1))
		            	g2dBoard.drawLine(pX+cell[2].x,pY+cell[2].y,pX+cell[3].x,pY+cell[3].y);
		            if (!isOnBoard(t,row-1,col))
		            	g2dBoard.drawLine(pX+cell[3].x,pY+cell[3].y,pX+cell[4].x,pY+cell[4].y);
		        }
	}
	/** @return true if the given {@code row, col} is on the board. */
	private static boolean isOnBoard(Topology t, int row, int col) { return t.onBoard(col, row); }
}
