/*
 * Builds a table that maps every connected shape of fewer than 11 stones that fits a BugGame board
 * to a canonical value. For each shape not seen yet, it collects every image under
 * BugConstants.MAPS combined with translations and stores the smallest image for all of them, so
 * later images are skipped. The result is written as "shape,canonical" lines, followed by per-size
 * counts of canonical shapes and of all shapes.
 */
package game.nick_bentley.bug;

import aiai.core.utility.BitTwiddling;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

public class BugMappingGenerator {

	int[] queue;
	int qct;

	public void generateBugMappings(BugGame game, int numCells) {

		// This is a fixed-capacity buffer for one shape's images, reset through qct before each
		// shape.
		queue = new int[1452];

		// Indexed directly by shape bitmask, with 0 meaning not yet assigned, so the table has
		// 2^numCells entries.
		int[] allShapes = new int[1 << numCells];

		for (int p = 1; p < allShapes.length; p++) {

			// if this is a valid shape, and we don't already have it
			if ((game.valid & p) == p && allShapes[p] == 0 && BitTwiddling.countBits(p) < 11
					&& game.isConnected(p)) {
				qct = 0;
				int[] values = getAllPermutations(game, p);
				int best = Integer.MAX_VALUE;
				for (int v : values)
					best = Math.min(best, v);
				for (int v : values)
					allShapes[v] = best;
			}

			System.out.println(p);
		}

		File f = new File("D:\\Files\\Temp\\bugList.txt");
		int[] counts = new int[11];
		int[] ucounts = new int[11];

		try (FileWriter fw = new FileWriter(f);
				BufferedWriter bw = new BufferedWriter(fw);) {
			for (int p = 1; p < allShapes.length; p++) {
				if (allShapes[p] != 0) {
					bw.write(p + "," + allShapes[p] + System.lineSeparator());
				}
				// A shape equal to its own canonical value is the representative that counts as
				// unique.
				if (allShapes[p] == p) {
					ucounts[BitTwiddling.countBits(p)]++;
				}
				if (allShapes[p] != 0) {
					counts[BitTwiddling.countBits(p)]++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("Unique counts: " + Arrays.toString(ucounts));
		System.out.println("Counts: " + Arrays.toString(counts));
	}

	private int[] getAllPermutations(BugGame game, int p) {

		for (int[] map : BugConstants.MAPS) {
			int newP = 0;
			for (int j = 0; j < map.length; j++) {
				// MAPS[0] gives the source cell for bit j and map gives its destination.
				if ((p & (1 << BugConstants.MAPS[0][j])) != 0)
					newP |= 1 << map[j];
			}
			addShifts(game, newP);
		}

		return Arrays.copyOf(queue, qct);
	}

	private void addShifts(BugGame game, int p) {

		final int ROWS = 5;

		int pBits = BitTwiddling.countBits(p);

		addShiftsX(game, p);

		int q = p;
		for (int i = 0; i < ROWS; i++) {
			q = game.shift(5, q);
			// Translation in a direction stops as soon as a shift changes the stone count.
			if (BitTwiddling.countBits(q) != pBits)
				break;
			addShiftsX(game, q);
		}

		q = p;
		for (int i = 0; i < ROWS; i++) {
			q = game.shift(2, q);
			if (BitTwiddling.countBits(q) != pBits)
				break;
			addShiftsX(game, q);
		}

	}

	private void addShiftsX(BugGame game, int p) {
		final int COLS = 5;

		int pBits = BitTwiddling.countBits(p);

		// An image is queued only if all its cells are on the board; duplicate images do not
		// affect the minimum.
		if ((game.valid & p) == p)
			queue[qct++] = p;

		int q = p;
		for (int i = 0; i < COLS; i++) {
			q = game.shift(1, q);
			if (BitTwiddling.countBits(q) != pBits)
				break;
			if ((game.valid & q) == q)
				queue[qct++] = q;
		}

		q = p;
		for (int i = 0; i < COLS; i++) {
			q = game.shift(4, q);
			if (BitTwiddling.countBits(q) != pBits)
				break;
			if ((game.valid & q) == q)
				queue[qct++] = q;
		}

	}

}
