/*
 * Paints a hexagonal board and adds four extra piece positions near two opposite corners.
 * drawBoard fills the whole area black, then fills the hexagon outlined by the six frame points
 * with graphite. drawGrid outlines that frame and every on-board cell twice, once in a light grey
 * and once in a darker grey at a slightly different offset, which gives the lines a raised look.
 * Both drawing methods call prepare first, because frame, origin, dX and dY must be set for the
 * current size before they are read.
 */
package game.plusminus;

import aiai.core.graphics.Colours;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.util.List;

import world.board.skin.HexHexBoard;

public class PlusMinusBoard extends HexHexBoard {

	public PlusMinusBoard() {
	}

	@Override
	public List<XYZ> createPositions(Topology t, int width, int height) {
		// The four extra positions go after the superclass's cell positions, so their indices
		// follow the board cells. With spacing 20, width 400 and height 300 they are (20,20),
		// (20,50), (380,280) and (380,250). The division is integer division, so spacing 21 gives
		// 105/2 = 52.
		List<XYZ> pos = super.createPositions(t, width, height);
		pos.add(new XYZ(spacing, spacing));
		pos.add(new XYZ(spacing, 5*spacing/2));
		pos.add(new XYZ(width-spacing, height-spacing));
		pos.add(new XYZ(width-spacing, height - 5*spacing/2));
		return pos;
	}

	@Override
	public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) {
		prepare(width, height);

		g2dBoard.setColor(Colours.BLACK.getColour());
		g2dBoard.fillRect(0, 0, width, height);
		GeneralPath path = new GeneralPath();
		// Joining frame[0] through frame[5] and closing the path gives the hexagon outline. The
		// clip then limits the graphite fill to its inside.
		for (int f=0; f<6; f++) {
			if (f == 0)
				path.moveTo(frame[0].x, frame[0].y);
			else
				path.lineTo(frame[f].x, frame[f].y);
		}
		path.closePath();
		g2dBoard.setClip(path);
		g2dBoard.setColor(Colours.GRAPHITE.getColour());
		g2dBoard.fillRect(0, 0, width, height);
		// Resetting the clip matters because later drawing on the same Graphics2D would otherwise
		// stay confined to the hexagon.
		g2dBoard.setClip(null);

	}

	@Override
	public void drawGrid(Graphics2D g2dBoard, Topology t, int width, int height, Color loX, Color hiX) {
		prepare(width, height);

		Color lo = Colours.GREY_50.getColour();
		Color hi = Colours.GREY_25.getColour();

		// These are the corner offsets of a pointy-top hexagon around a cell centre. For example,
		// dX=40 and dY=30 give cX=20 and cY=20, so the corners lie at (0,-20), (20,-10), (20,10),
		// (0,20), (-20,10) and (-20,-10).
		int cX = dX/2;
		int cY = dY*2/3;

		Stroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		g2dBoard.setStroke(stroke);

		// The frame's edges 4-5, 5-0 and 0-1 are drawn light, and edges 1-2, 2-3 and 3-4 are drawn
		// dark.
		g2dBoard.setPaint(hi);
		g2dBoard.drawLine(frame[4].x, frame[4].y, frame[5].x, frame[5].y);
		g2dBoard.drawLine(frame[5].x, frame[5].y, frame[0].x, frame[0].y);
		g2dBoard.drawLine(frame[0].x, frame[0].y, frame[1].x, frame[1].y);

		g2dBoard.setPaint(lo);
		g2dBoard.drawLine(frame[1].x, frame[1].y, frame[2].x, frame[2].y);
		g2dBoard.drawLine(frame[2].x, frame[2].y, frame[3].x, frame[3].y);
		g2dBoard.drawLine(frame[3].x, frame[3].y, frame[4].x, frame[4].y);

		Point[] cell = new Point[6];
		cell[0] = new Point(0, -cY);
		cell[1] = new Point(cX, -cY/2);
		cell[2] = new Point(cX, cY/2);
		cell[3] = new Point(0, cY);
		cell[4] = new Point(-cX, cY/2);
		cell[5] = new Point(-cX, -cY/2);

		g2dBoard.setPaint(hi);
		for (int row=0; row<rows; ++row) {
			for (int col=0; col<cols; ++col) {
				if (t.onBoard(col, row)) {
					Point pixel = pixel(dX, dY, origin, row, col);
					// In the light pass each centre is shifted one pixel right and one pixel up.
					// In the dark pass it is shifted two pixels up, so the two outlines sit
					// slightly apart.
					int pX = pixel.x+1;
					int pY = pixel.y-1;

					g2dBoard.drawLine(pX + cell[4].x, pY + cell[4].y, pX + cell[5].x, pY + cell[5].y);
					g2dBoard.drawLine(pX + cell[5].x, pY + cell[5].y, pX + cell[0].x, pY + cell[0].y);
					g2dBoard.drawLine(pX + cell[0].x, pY + cell[0].y, pX + cell[1].x, pY + cell[1].y);
					g2dBoard.drawLine(pX + cell[1].x, pY + cell[1].y, pX + cell[2].x, pY + cell[2].y);
					// The four upper edges are always drawn. Edge 2-3 is drawn only when t.onBoard
					// says (col+1,row-1) is off the board, and edge 3-4 only when (col,row-1) is
					// off the board.
					if (! t.onBoard(col+1, row-1))
						g2dBoard.drawLine(pX + cell[2].x, pY + cell[2].y, pX + cell[3].x, pY + cell[3].y);
					if (! t.onBoard(col, row-1))
						g2dBoard.drawLine(pX + cell[3].x, pY + cell[3].y, pX + cell[4].x, pY + cell[4].y);

				}
			}
		}


		g2dBoard.setPaint(lo);
		for (int row=0; row<rows; ++row) {
			for (int col=0; col<cols; ++col) {
				if (t.onBoard(col, row)) {
					Point pixel = pixel(dX, dY, origin, row, col);
					int pX = pixel.x;
					int pY = pixel.y-2;

					g2dBoard.drawLine(pX + cell[4].x, pY + cell[4].y, pX + cell[5].x, pY + cell[5].y);
					g2dBoard.drawLine(pX + cell[5].x, pY + cell[5].y, pX + cell[0].x, pY + cell[0].y);
					g2dBoard.drawLine(pX + cell[0].x, pY + cell[0].y, pX + cell[1].x, pY + cell[1].y);
					g2dBoard.drawLine(pX + cell[1].x, pY + cell[1].y, pX + cell[2].x, pY + cell[2].y);
					if (! t.onBoard(col+1, row-1))
						g2dBoard.drawLine(pX + cell[2].x, pY + cell[2].y, pX + cell[3].x, pY + cell[3].y);
					if (! t.onBoard(col, row-1))
						g2dBoard.drawLine(pX + cell[3].x, pY + cell[3].y, pX + cell[4].x, pY + cell[4].y);

				}
			}
		}

	}
}
