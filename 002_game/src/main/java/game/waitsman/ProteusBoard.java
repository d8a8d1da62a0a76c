/*
 * Lays out a rectangular board with room for twelve solving nodes beside the topology's cells, and
 * maps each cell and node to a screen point. cellSize picks the spacing and prepare turns it into
 * the shared layout fields. drawGrid and createPositions both call prepare first, so the grid
 * lines and the positions agree.
 */
package game.waitsman;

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

public class ProteusBoard extends RectangleBoard {

	public ProteusBoard() {
	}

	@Override
	public int cellSize(Topology topology, int width, int height) {
		final int rs = topology.dimensions()[1], cs = topology.dimensions()[0] + 4; // Add four for solving nodes.
		final int mX = marginX(topology, width, height), mY = marginY(topology, width, height);
		// Truncating, clearing the low bit and adding one makes the spacing odd: width 800, margin
		// 40 and 12 columns give 760/12.5 = 60.8, then 60, then 61.
		int spacingX = ((int)((width - mX) / (cs + 0.5))) / 2 * 2 + 1;
		int spacingY = ((int)((height - mY) / (rs + 0.5))) / 2 * 2 + 1;
		return Math.min(spacingX, spacingY);
	}

	@Override
	protected void prepare(Topology t, int width, int height) {
		spacing = cellSize(t, width, height);
		sW = spacing * cols + spacing/2;
		sH = spacing * rows + spacing/2;
		offsetX = (width - sW) >> 1;
		offsetY = (height - sH) >> 1;
		// The extra half cell in sW and sH is split into these two quarter-cell margins, which
		// centres the grid inside that area.
		marginX = spacing/4;
		marginY = spacing/4;
		offsetX -= spacing; // Shift everything left by one cell to make room for the left-hand solving nodes.
	}

	@Override
	protected void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi) {
	}
	
	@Override
	protected void drawGrid(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi) {
		// Recomputes the layout for this size, because the fields may still hold values from an
		// earlier size.
		prepare(t, width, height);
		Grids.rectangleGrid(g2d, width, height, offsetX + marginX, offsetY + marginY, cols, rows, spacing, spacing, null, lo, hi, false);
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
	protected List<XYZ> createPositions(Topology t, int width, int height) {
		List<XYZ> positions = new ArrayList<XYZ>();
		prepare(t, width, height);
		// (1) spaces
		for (int c = 0; c < t.cellCount(); c++) {
			// Cells run row-major from the bottom-left: with 8 columns, cell 10 is column 2, row
			// 1.
			final int col = c % cols, row = c / cols;
			final int x = offsetX + marginX + col * spacing + spacing/2;
			// Subtracting from height flips the axis, so row 0 is the lowest row.
			final int y = height - offsetY - marginY - row * spacing - spacing/2 - 1;
			positions.add(new XYZ(x, y));
		}
		// (2) solving nodes: three column
		for (int row = 0; row < 3; row++) {
			// Column -1 places these three nodes one spacing left of column 0, at indices
			// cellCount to cellCount + 2.
			final int col = -1;
			final int x = offsetX + marginX + col * spacing + spacing/2;
			final int y = height - offsetY - marginY - row * spacing - spacing/2 - 1;
			positions.add(new XYZ(x, y));
		}
		// (3) solving nodes: three by three
		for (int row = 0; row < 3; row++) {
			// These nine nodes follow from index cellCount + 3, row by row, with columns 3 to 5
			// within each row.
			for (int col = 3; col < 6; col++) {
				final int x = offsetX + marginX + col * spacing + spacing/2;
				final int y = height - offsetY - marginY - row * spacing - spacing/2 - 1;
				positions.add(new XYZ(x, y));
			}
		}
		
		return positions;
	}
	
}
