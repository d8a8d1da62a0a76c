/*
 * Lays out screen positions for the Jotunheim display and reads the three god names from the JSON.
 * calcPositions appends, in a fixed order, the centres of every topology cell, then two power-card
 * slots at the left edge, then the centres of the dead-cell coordinates. The drawing code relies
 * on that order, since card p is addressed at index cellCount + p - 1.
 */
package game.Jotunheim;

import aiai.core.graphics.XYZ;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.NewBoardSkin;

/**
 * Separates out calculating the positions and functions that only deal with the
 * graphics.
 */
public class JotunheimBoard extends NewBoardSkin
{
	final String[] powerName = new String[4];
		
	@Override
	public void init(final Object resolver, final Object json)
	{
		super.init(resolver, json);
		// Index 0 is unused; a missing key gives an empty name.
		for (int i = 1; i <= 3; ++i)
		{
			powerName[i] = JSONUtilities.findString(json, "godsName#" + i, "");
		}
	}
	

/**
 * Draws nothing; no board background is painted for this game.
 *
 * @param g2dBoard
 * @param t
 * @param width
 * @param height
 * @param lo
 * @param hi
 * @param json
 */
	@Override
	public void drawBoard(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo,
			final Color hi, final Object json)
	{
	}

	@Override
	protected List<XYZ> calcPositions(final Topology t, final int dx, final int dy, final int width, final int height,
			final int realHeight, final double angle)
	{
		if (angle != 0) throw new UnsupportedOperationException("Rotated grids not supported yet");

		this.posns = new ArrayList<>();
		// Centres the grid within the given width and height.
		final int offsetX = (width - (this.cellSize * this.cols)) / 2;
		final int offsetY = ((height - (this.cellSize * this.rows)) / 2);

		for (int c = 0; c < t.cellCount(); ++c)
		{
			final int[] coords = t.getCell(c).gridPos;
			final int x = offsetX + dx + (coords[0] * this.cellSize) + (this.cellSize / 2);
			final int y = offsetY + dy + (coords[1] * this.cellSize) + (this.cellSize / 2);

			// y is flipped against realHeight before it is stored.
			this.posns.add(new XYZ(x, realHeight - y));
		}
		final int numCards = 2;
											// Board width / 4										/ card ratio about 3.5"/2.5"
		int cardW = width / 4;
		int cardH = (int) (cardW / 0.5748502994011976);
		// Actual spacing
		int cOff = (int) (width / 5.5 / 100);

		// If two cards would exceed 95% of realHeight, cardH is clamped and cardW recomputed from
		// the same ratio; e.g. realHeight 800 caps cardH at 380.
		if (cardH > 0.95*realHeight / (double) numCards)
		{
			cardH = (int) (0.95*realHeight / (double) numCards);
			cardW = (int) (cardH * 0.5748502994011976);
		}

		// Try to space the cards out.
		final int cardSpacing = (realHeight - (cardH * numCards)) / (numCards+1);

		// Index 0 is padding so that player p reads ys[p]; the two cards sit on either side of
		// mid-height, a cardSpacing gap apart.
		final int[] ys = { -1, (realHeight / 2) - cardH - (cardSpacing/2), (realHeight / 2) + (cardSpacing/2) };

		for (int i = 1; i <= 2; ++i)
		{
			this.posns.add(new XYZ(cOff, ys[i]));
		}

		// Dead cells are appended last, after the card slots, so they do not shift the card
		// indices.
		for (final int[] coords : JotunheimConstants.DEAD_CELL_COORDS)
		{
			final int x = offsetX + dx + (coords[0] * this.cellSize) + (this.cellSize / 2);
			final int y = offsetY + dy + (coords[1] * this.cellSize) + (this.cellSize / 2);

			this.posns.add(new XYZ(x, realHeight - y));
		}

		return this.posns;
	}
}
