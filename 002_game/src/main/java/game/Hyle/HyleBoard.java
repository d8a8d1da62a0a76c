/*
 * Lays out pixel positions for a Hyle board: the grid cells come first, then extra slots around
 * the grid for the drawn piece, the bag counts, the column and row scores, and the round totals.
 * HyleGame's drawables and RandomDraw's target cell index into this list, so the order in which
 * positions are added is their index scheme and must not change.
 */
package game.Hyle;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.util.ArrayList;
import java.util.List;

import world.board.skin.RectangleBoard;

public class HyleBoard extends RectangleBoard {
	@Override
	public int cellSize(Topology topology, int xPixelMax, int yPixelMax) {
		// Two extra rows and columns leave room for the count and score slots beside the grid.
		int rs = topology.dimensions()[1] + 2, cs = topology.dimensions()[0] + 2;
		final int mX = marginX(topology, xPixelMax, yPixelMax), mY = marginY(topology, xPixelMax, yPixelMax);
		// Halving, doubling and adding one forces an odd spacing: 500 spare pixels over 9 columns
		// gives 52.6, which is cut to 52 and then becomes 53.
		int spacingX = (int) ((xPixelMax - mX) / (cs + 0.5)) / 2 * 2 + 1, spacingY = (int) ((yPixelMax - mY) / (rs + 0.5)) / 2 * 2 + 1;
		return Math.min(spacingX, spacingY);
	}

	@Override
	protected List<XYZ> createPositions(Topology t, int xPixelMax, int yPixelMax) {
		List<XYZ> positions = new ArrayList<>();
		// prepare must run first, because it sets the cols, spacing, offset and margin fields used
		// below.
		prepare(t, xPixelMax, yPixelMax);
		// Board cells
		for (int c = 0; c < t.cellCount(); c++) {
			int i = c % cols, j = c / cols;
			int x = offsetX + marginX + i * spacing + spacing / 2;
			// y is measured down from yPixelMax, so row 0 sits at the bottom of the image.
			int y = yPixelMax - offsetY - marginY - j * spacing - spacing / 2 - 1;
			positions.add(new XYZ(x, y));
		}

		// Drawn piece
		final int xHold = offsetX + marginX + (t.dimensions()[0] + 1) * spacing + spacing / 2,
				yHold = yPixelMax - offsetY - marginY - 0 * spacing - spacing / 2 - 1;
		positions.add(new XYZ(xHold, yHold));

		// Draw pile counts
		for (int j = 0; j < t.dimensions()[1]; j++) {
			// Pile counts sit one spacing to the left of the grid, one per row.
			int x = offsetX + marginX - spacing;
			int y = yPixelMax - offsetY - marginY - j * spacing - spacing / 2 - 1;
			positions.add(new XYZ(x, y));
		}

		// Col scores
		for (int i = 0; i < t.dimensions()[0]; i++) {
			int j = t.dimensions()[1];
			int x = offsetX + marginX + i * spacing + spacing / 2;
			int y = yPixelMax - offsetY - marginY - j * spacing - spacing / 2 - 1;
			positions.add(new XYZ(x, y));
		}
		// Row scores
		for (int j = 0; j < t.dimensions()[1]; j++) {
			int i = t.dimensions()[0];
			int x = offsetX + marginX + i * spacing + spacing / 2;
			int y = yPixelMax - offsetY - marginY - j * spacing - spacing / 2 - 1;
			positions.add(new XYZ(x, y));
		}

		// First round score
		for (int i = 2; i > -1; i--) {
			// Slots are added from i = 2 down, so the first slot, which holds the units digit from
			// scoreBoard, is the rightmost at 1.5 spacings.
			positions.add(new XYZ(spacing * (i + 1) / 2, spacing / 2));
		}

		// Second round score
		for (int i = 0; i < 3; i++) {
			// Here the first slot is the one nearest the right edge, so digits still read left to
			// right.
			positions.add(new XYZ(xPixelMax - spacing * (i + 1) / 2, spacing / 2));
		}
		return positions;
	}
}
