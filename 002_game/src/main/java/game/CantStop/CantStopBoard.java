/*
 * Paints the static board: a black background, then a glowing purple line along each column from 2
 * to 12, then a black dot with a glowing outline on each track cell. Positions come from the
 * inherited posns map, keyed by cell id. Cells are told apart only by their topology description
 * strings.
 */
package game.CantStop;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

import world.board.skin.NewBoardSkin;

public class CantStopBoard extends NewBoardSkin {

	protected void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi, Object json) {
		g2dBoard.setColor(Color.BLACK);
		g2dBoard.fillRect(0, 0, width, height);
		// Dot diameter is a fiftieth of the width, for example 20 pixels for width 1000.
		final int diam = width / 50;

		for (int col = 2; col <= 12; col++) {
			// Column height rises by two up to column 7 and then falls: column 2 gives 3, column 7
			// gives 13, and column 12 gives 3. The line runs from the top cell col/size down to
			// col/1.
			int size = col <= 7 ? 2 * col - 1 : 27 - 2 * col;
			XYZ p1 = posns.get(t.descriptionToCell(col + "/" + size).cellId);
			XYZ p2 = posns.get(t.descriptionToCell(col + "/" + 1).cellId);
			ImageProcessing.drawWithGlowingOutline(g2dBoard, Colours.PURPLE.getColour(),
					new Line2D.Double(p1.x, p1.y, p2.x, p2.y), 5, 25, 5);
		}

		// Skips the perm, stop and roll panels and every row-0 cell, so dots are drawn only on
		// track cells.
		for (int cell : t.liveCells()) {
			if (t.cellToDescription(cell).startsWith("perm")) continue;
			if (t.cellToDescription(cell).startsWith("stop")) continue;
			if (t.cellToDescription(cell).startsWith("roll")) continue;
			if (t.cellToDescription(cell).endsWith("/0")) continue;
			XYZ cellPos = posns.get(cell);

			Shape s = new Ellipse2D.Double(cellPos.x - diam / 2, cellPos.y - diam / 2, diam, diam);
			g2dBoard.setColor(Color.BLACK);
			g2dBoard.fill(s);

			ImageProcessing.drawWithGlowingOutline(g2dBoard, Colours.PURPLE.getColour(), s, 5, 25, 5);
		}
	}

}
