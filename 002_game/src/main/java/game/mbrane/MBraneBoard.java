/*
 * Lays out and paints the board: the 9x9 grid drawn as nine 3x3 boxes with small gaps, a column of
 * nine palette cells on the left, and a 3x3 block of display cells on the right. prepare derives
 * spacing and offsets from cellSize and must run before drawGrid or createPositions read them.
 * createPositions fixes the cell ids MBrane draws into: 0–80 board, 81–89 palette, 90–98 display.
 */
package game.mbrane;

import aiai.core.graphics.Colours;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.RectangleBoard;
import world.board.skin.components.Grids;

public class MBraneBoard extends RectangleBoard {
	@Override
	public int cellSize(Topology topology, int width, int height) {
		int rs = topology.dimensions()[1];
		// Six extra columns leave room for the palette and display cells beside the board.
		int cs = topology.dimensions()[0] + 6;
		int mX = marginX(topology, width, height);
		int mY = marginY(topology, width, height);

		// Fits cs + 0.5 cells across, then forces an odd size: e.g. 52 becomes 52 / 2 * 2 + 1 =
		// 53, while 51 stays 51.
		int spacingX = (int) ((width - mX) / (cs + 0.5)) / 2 * 2 + 1;
		int spacingY = (int) ((height - mY) / (rs + 0.5)) / 2 * 2 + 1;
		return Math.min(spacingX, spacingY);
	}

	@Override
	protected void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi) {

	}

	@Override
	protected void drawGrid(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi) {
		prepare(t, width, height);

		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				// (c - 1) * spacing / 10 pushes the left and right boxes outward by a tenth of a
				// cell and leaves the middle box in place, opening gaps between boxes; rows get
				// the same treatment.
				Grids.rectangleGrid(g2d, width, height, offsetX + marginX + c * spacing * 3 + (c - 1) * spacing / 10,
						offsetY + marginY + r * spacing * 3 + (r - 1) * spacing / 10, 3, 3, spacing, spacing, null, lo,
						hi, false);
			}
		}
	}

	@Override
	protected BufferedImage drawTable(Topology t, int width, int height, Color lo, Color hi) {
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bi.createGraphics();
		g2d.setColor(Colours.LAVENDER.getColour());
		g2d.fillRect(0, 0, width, height);
		return bi;
	}

	@Override
	protected void prepare(Topology t, int width, int height) {
		spacing = cellSize(t, width, height);
		sW = spacing * cols + spacing / 2;
		sH = spacing * rows + spacing / 2;
		offsetX = width - sW >> 1;
		offsetY = height - sH >> 1;
		marginX = spacing / 4;
		marginY = spacing / 4;
		// Moves the whole layout one cell left so the side columns fit within the width.
		offsetX -= spacing;
	}

	@Override
	protected List<XYZ> createPositions(Topology t, int width, int height) {
		List<XYZ> positions = new ArrayList<>();
		prepare(t, width, height);

		for (int c = 0; c < t.cellCount(); c++) {
			int col = c % cols;
			int row = c / cols;
			int coff = ((col / 3) - 1) * spacing / 10;
			// Negated because screen y grows downward while rows count upward from the bottom
			// edge.
			int roff = -((row / 3) - 1) * spacing / 10;
			int x = coff + offsetX + marginX + col * spacing + spacing / 2;
			int y = roff + height - offsetY - marginY - row * spacing - spacing / 2 - 1;
			positions.add(new XYZ(x, y));
		}

		// Palette cells 81–89, one per value, in column −2 left of the board with row equal to the
		// value.
		for (int row = 0, col = -2; row < 9; row++) {
			int x = offsetX + marginX + col * (spacing) + spacing / 2;
			int y = height - offsetY - marginY - row * spacing - spacing / 2 - 1;
			positions.add(new XYZ(x, y));
		}

		// Display cells 90–98 fill columns 10–12 of rows 6–8, so cell 90 + i sits at column 10 + i
		// % 3, row 6 + i / 3, mirroring region i's place on the board.
		for (int row = 6; row < 9; row++) {
			for (int col = 10; col < 13; col++) {
				int x = offsetX + marginX + col * spacing + spacing / 2;
				int y = height - offsetY - marginY - row * spacing - spacing / 2 - 1;
				positions.add(new XYZ(x, y));
			}
		}
		return positions;
	}
}
