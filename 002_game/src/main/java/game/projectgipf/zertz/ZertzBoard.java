/*
 * Lays out the hex board in the right three quarters of the area and adds twelve positions for the
 * left-hand space. prepare sizes the cells from the narrower of the remaining width and the
 * height, and places the frame. For example, trueW 800 and height 600 give tableSpace 200, maxFit
 * 600, marginOuter 50 and a centre at (500,300); the "/2*2" steps round values down to even
 * numbers. createPositions calls prepare first because it needs dX, then appends a four-row by
 * three-column grid spaced dX apart and inset by dX/2.
 */
package game.projectgipf.zertz;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Point;
import java.util.List;

import world.board.skin.HexHexBoard;

/**
 * Subclass of {@link HexHexBoard} that reserves some space to the left for additional features
 * such as a tally of remaining Ball-pieces.
 */
public class ZertzBoard extends HexHexBoard {

	@Override
	protected void prepare(int trueW, int height) {
		final int tableSpace = trueW/4;
		final int width = trueW - tableSpace;
		final int maxFit = Math.min(width, height);
		final int marginOuter = maxFit/12;
		final int sz = maxFit - 2*marginOuter;
		spacing = (int) (sz/(cols+0.5)) / 2*2 + 1;
		int u = (int) (0.75*(maxFit - 2*marginOuter)/(rows+2)) / 2*2;
		dX = (int)(u * Math.sqrt(3)) / 2*2;
		dY = (u*3/2) / 2*2;
		Point mid = new Point();

		mid.setLocation(tableSpace + width/2, height/2);
		int oX = mid.x - (cellsPerSide+cellsPerSide/2-1) * dX;
		int oY = mid.y + (cellsPerSide-1)*dY;

		origin = new Point(oX, oY);
		frame = new Point[6];
		frame[0] = pixel(dX, dY, origin, rows, -1);
		frame[1] = pixel(dX, dY, origin, rows, cellsPerSide-1);
		frame[2] = pixel(dX, dY, origin, cellsPerSide-1, 2*cellsPerSide-1);
		frame[3] = pixel(dX, dY, origin, -1, 2*cellsPerSide-1);
		frame[4] = pixel(dX, dY, origin, -1, cellsPerSide-1);
		frame[5] = pixel(dX, dY, origin, cellsPerSide-1, -1);
	}

	@Override
	public List<XYZ> createPositions(Topology t, int width, int height) {
		prepare(width, height);

		final List<XYZ> positions = super.createPositions(t, width, height);

		for (int row=0; row<4; ++row) {
			for (int col=0; col<3; ++col) {
				System.out.println("r=" + row + ",col=" + col + "@"+(dX*col)+","+(dX*row));
				positions.add(new XYZ(dX*col + dX/2, dX*row + dX/2));
			}
		}
		return positions;
	}
}
