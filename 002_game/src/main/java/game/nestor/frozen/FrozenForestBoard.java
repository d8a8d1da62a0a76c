/*
 * Paints the Frozen Forest board as one solid square per cell, filled with colours[0], sized
 * cellSize and placed from each cell's grid coordinates.
 */
package game.nestor.frozen;

import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;

import world.board.skin.NewBoardSkin;

/**
 * Frozen_Forest board isn't very fancy
 * 
 */
public class FrozenForestBoard extends NewBoardSkin {
	private static final Color[] colours = { new Color(255, 255, 255, 255), new Color(0xf5, 0xe9, 0xe9, 100),	new Color(0xff, 0xf5, 0xf5, 100), new Color(0xf8, 0xf8, 0xff, 100) };

	@Override
	protected void drawBoard(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo, final Color hi, final Object json) {
		int numCells = t.cellCount();
		// Half the leftover space on each side centres the grid, e.g. width 500 with 10 columns of
		// 40 gives offsetX 50.
		int offsetX = (width - cellSize * cols) / 2;
		int offsetY = (height - cellSize * rows) / 2;
		
		for (int cell = 0; cell < numCells; cell++) {
			final int[] coords = t.getCell(cell).gridPos;
			g2dBoard.setColor(colours[0]);
			g2dBoard.fillRect(offsetX + cellSize * coords[0], offsetY + cellSize * (coords[1]), cellSize, cellSize);
		}
	}
}
