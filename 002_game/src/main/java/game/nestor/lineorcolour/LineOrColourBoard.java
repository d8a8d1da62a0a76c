/*
 * Lays out the LineOrColour cells over a scaled background image, labels them as a square grid,
 * and draws a white table. Every public layout method first calls prepare with the current size.
 * prepare fits the image to the panel, centres it with equal borders, and scales the fixed
 * image-pixel spacing and offsets by the same factor, so positions, cell size and labels all
 * agree.
 */
package game.nestor.lineorcolour;

import aiai.core.graphics.FeltTexture;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import world.board.skin.ImageBackgroundSkin;
import world.board.skin.components.Labels;

public class LineOrColourBoard extends ImageBackgroundSkin {
	int spacing;
	int offsetX;
	int offsetY;
	int wBorder;
	int hBorder;
	
	@Override
	protected void prepare(final int width, final int height) {
		super.prepare(width, height);
		// When scaleX is below scaleY the image fills the full width and is shorter than the
		// panel; otherwise it fills the height and is narrower. w and h are the drawn image size.
		final int w = scaleX < scaleY ? width : (int) (imgBitmap.getWidth(null) * scaleFactor);
		final int h = scaleX < scaleY ? (int) (imgBitmap.getHeight(null) * scaleFactor) : height;
		// Half the unused width and height, so the image is centred.
		wBorder = (width - w) >> 1;
		hBorder = (height - h) >> 1;
		// Spacing 300 and offsets 650 and 280 are in image pixels; at scaleFactor 0.5 they become
		// 150, 325 and 140.
		spacing = (int) (300 * scaleFactor);
		offsetX = (int) (650 * scaleFactor);
		offsetY = (int) (280 * scaleFactor);
	}

	/**
	 * Returns the cell spacing without drawing anything; the arguments are not used.
	 */
	protected final int createOwnGraphics(final Topology topology, final int width, final int height,
			final Map<String, ImageSet> imageSets, final List<XYZ> positions, final int flags) {
		return spacing;
	}

	@Override
	public int cellSize(final Topology topology, final int width, final int height) {
		prepare(width, height);
		return (int) (300 * scaleFactor);
	}

	@Override
	public void drawLabels(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo, final Color hi) {
		prepare(width, height);
		// The label box starts half a spacing left of the first column's centre, so the labels
		// line up with the cells.
		Labels.labelSquareGrid(g2dBoard, spacing, spacing, cols, rows, 240,
				wBorder + offsetX - spacing / 2, offsetY + hBorder,
				wBorder + offsetX + cols * spacing - spacing / 2, height - offsetY + spacing / 2 - hBorder + 5);
	}

	@Override
	public List<XYZ> createPositions(final Topology t, final int width, final int height) {
		prepare(width, height);
		final List<XYZ> positions = new ArrayList<>();
		for (int c = 0; c < t.cellCount(); ++c) {
			// Row 0 is drawn at the bottom, and y falls by one spacing per row. For cell 9 with 7
			// columns, i = 2 and j = 1, so x = wBorder + offsetX + 2 * spacing.
			final int i = c % cols;
			final int j = c / cols;
			final int x = wBorder + offsetX + (i * spacing);
			final int y = height - offsetY - hBorder - (j * spacing) - spacing / 2 - 1;
			positions.add(new XYZ(x, y));
		}
		return positions;
	}

	@Override
	public BufferedImage drawTable(final Topology t, final int width, final int height, final Color lo, final Color hi) {
		return FeltTexture.createWhiteBackground(width, height);
	}
}
