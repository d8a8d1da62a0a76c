/*
 * Lays out a rectangular board with one spare column on each side, where the two score positions
 * sit, and paints no board face, grid or labels. Cell positions use a spacing chosen in cellSize
 * and set up in prepare, which createPositions calls first.
 */
package game.bertocchi.libraria;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.RectangleBoard;
import world.board.skin.components.Cells;

public class Board extends RectangleBoard
{
	@Override
	public int cellSize(final Topology topology, final int w, final int h)
	{
		// r is the row count and c is the column count plus the two spare columns.
		final int r = topology.dimensions()[1];
		final int c = topology.dimensions()[0]+2;
		
		// Must be odd to ensure origin is on a line intersection
		int spacingX = ((int)(w / (c + 0.1)) / 2) * 2 + 1;	// Extend c by a small amount to reduce spillage to the right
		int spacingY = ((int)(h / (r + 0.1)) / 2) * 2 + 1;
		// The smaller spacing keeps square cells within both dimensions.
		return Math.min(spacingX, spacingY);
	}
	
	@Override
	public void prepare(final Topology t, final int w, final int h)
	{
		spacing = cellSize(t, w, h);
		// The total width includes the spare columns, so offsetX centres the cells and the score
		// slots together.
		sW = spacing * (cols+2);
		sH = spacing * rows;
		offsetX = (w - sW) >> 1;
		offsetY = (h - sH) >> 1;
        marginX = spacing / 2;
        marginY = spacing / 2;
	}
	
	@Override
	public void drawBoard
	(
		final Graphics2D g2d,
		final Topology	topo,
		final int		width,
		final int		height,
		final Color		lineColour, 
		final Color		faceColour
	)
	{
		// nothing
	}
	
	@Override
	public void drawGrid
	(
		final Graphics2D g2d,
		final Topology t,
		final int width,
		final int height, 
		final Color lineColour,
		final Color faceColour
	)
	{
		// nothing
	}
	
	@Override
	public void drawLabels
	(
		final Graphics2D g2d,
		final Topology topo,
		final int width,
		final int height, 
		final Color lineColour,
		final Color faceColour
	)
	{
		// nothing
	}

	@Override
	public List<XYZ> createPositions(final Topology objectGraph, final int w, final int h)
	{
		final List<XYZ> positions = new ArrayList<XYZ>();
		
		prepare(objectGraph, w, h);
		// Cells start one spacing to the right, leaving the left spare column for the first score.
		Cells.generateCells(positions, objectGraph, offsetX+marginX+spacing, offsetY+marginY, w, h, spacing, true);
		
		final int scoreX = offsetX + marginX;
		final int scoreY = offsetY + marginY;
		// Score slots are appended after the cell positions, and the second mirrors the first
		// across the width.
		positions.add(new XYZ(scoreX, scoreY));	// Green's score
		positions.add(new XYZ(w-scoreX, scoreY));	// Red's score

		return positions;
	}
}
