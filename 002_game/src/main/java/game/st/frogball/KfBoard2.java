/*
 * Paints each live cell as a square in one of four colours, chosen by the parity of its column and
 * row. The grid is centred and flipped vertically, so row 0 is drawn at the bottom.
 */
package game.st.frogball;

import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;

import world.board.skin.NewBoardSkin;

public class KfBoard2 extends NewBoardSkin {

	private static final int B = 125;
	private static final int G = 200;
	private static final int R = 150;
	private static final Color[] colours = new Color[] { new Color(0, G, 0), new Color(0, G, B), new Color(R, G, 0), new Color(R, G, B) };

	@Override
	protected void drawBoard(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo, final Color hi, final Object json) {
		int offsetX = (width - cellSize * cols) / 2;
		int offsetY = (height - cellSize * rows) / 2;

		for (int cell : t.liveCells()) {
			int[] coords = t.getCell(cell).gridPos;
			g2dBoard.setColor(colours[(coords[0] & 1) + 2 * (coords[1] & 1)]);
			// Example: with cellSize 20, 8 rows and height 200, offsetY is 20, so row 0 is drawn
			// at y 160.
			g2dBoard.fillRect(offsetX + cellSize * coords[0], (height - (offsetY + cellSize * coords[1])) - cellSize, cellSize, cellSize);
		}
	}
}
