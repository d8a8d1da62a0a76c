package aiai.core.graphics;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * A texture grown by the elementary cellular automaton rule 150: each row follows from the one
 * above, a cell being set when an odd number of itself and its two neighbours were set. The first
 * row has one set cell in the middle, which gives a nested triangular pattern. Set cells take
 * colour c1 and clear cells c0.
 */
public class R150 extends BufferedImage {

	public R150(Color c0, Color c1, int width, int height) {
		// Sizes below 1 are raised to 1, so the cells array always has a middle index. With width
		// 1 the three neighbour terms are the same cell, so that cell stays set on every row.
		super(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		int w = getWidth(), h = getHeight();
		boolean[] cells = new boolean[w];
		cells[w / 2] = true;
		int[] row = new int[w];
		int rgb0 = c0.getRGB(), rgb1 = c1.getRGB();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++)
				row[x] = cells[x] ? rgb1 : rgb0;
			setRGB(0, y, w, 1, row, 0, w);

			// The row wraps around, so the pattern stays inside the image width.
			boolean[] next = new boolean[w];
			for (int x = 0; x < w; x++)
				next[x] = cells[(x + w - 1) % w] ^ cells[x] ^ cells[(x + 1) % w];
			cells = next;
		}
	}
}
