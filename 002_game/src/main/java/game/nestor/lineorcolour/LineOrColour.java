/*
 * Plays a placement game on a 49-cell board where the mover wins by owning five cells in a
 * straight line or five cells of one board colour. Each placement through applyActionForCell goes
 * to setCellAt, which updates per-direction run lengths and per-colour counts for the mover.
 * doLineTests then reads those counts for the placed cell only, and the mover switches between 1
 * and 2. A full board with no winner is a draw, marked by winner -1. deepCopy clones every count
 * array, so play on a copy leaves the source untouched.
 */
package game.nestor.lineorcolour;

import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.StrictPlacementGame;

import java.util.List;

import world.piece.skin.NoughtSkin;

public class LineOrColour extends StrictPlacementGame {
	/*
	 *  0 1 2 3 4 5 6
	 *  7 8 9 10 11 12 13
	 *  14 15 16 17 18 19 20
	 *  21 22 23 24 25 26 27
	 *  28 29 30 31 32 33 34
	 *  35 36 37 38 39 40 41
	 *  42 43 44 45 46 47 48
	 */
	private static final int GREY = 0;
	private static final int BLUE = 1;
	private static final int RED = 2;
	private static final int YELLOW = 3;
	private static final int GREEN = 4;
	private static final int PURPLE = 5;
	private static final int ORANGE = 6;
	/**
	 * Colour of each cell, indexed by cell id as in the grid sketch above; cells not set in the
	 * static block keep the default 0, which is GREY.
	 */
	private static final int[] BOARD_COLOURS = new int[49];
	static {
		BOARD_COLOURS[1] = BLUE;
		BOARD_COLOURS[2] = RED;
		BOARD_COLOURS[3] = YELLOW;
		BOARD_COLOURS[4] = GREEN;
		BOARD_COLOURS[5] = PURPLE;
		BOARD_COLOURS[6] = ORANGE;
		BOARD_COLOURS[7] = RED;
		BOARD_COLOURS[8] = YELLOW;
		BOARD_COLOURS[9] = GREEN;
		BOARD_COLOURS[10] = PURPLE;
		BOARD_COLOURS[11] = ORANGE;
		BOARD_COLOURS[13] = BLUE;
		BOARD_COLOURS[14] = GREEN;
		BOARD_COLOURS[15] = PURPLE;
		BOARD_COLOURS[16] = ORANGE;
		BOARD_COLOURS[18] = BLUE;
		BOARD_COLOURS[19] = RED;
		BOARD_COLOURS[20] = YELLOW;
		BOARD_COLOURS[21] = ORANGE;
		BOARD_COLOURS[23] = BLUE;
		BOARD_COLOURS[24] = RED;
		BOARD_COLOURS[25] = YELLOW;
		BOARD_COLOURS[26] = GREEN;
		BOARD_COLOURS[27] = PURPLE;
		BOARD_COLOURS[28] = BLUE;
		BOARD_COLOURS[29] = RED;
		BOARD_COLOURS[30] = YELLOW;
		BOARD_COLOURS[31] = GREEN;
		BOARD_COLOURS[32] = PURPLE;
		BOARD_COLOURS[33] = ORANGE;
		BOARD_COLOURS[35] = YELLOW;
		BOARD_COLOURS[36] = GREEN;
		BOARD_COLOURS[37] = PURPLE;
		BOARD_COLOURS[38] = ORANGE;
		BOARD_COLOURS[40] = BLUE;
		BOARD_COLOURS[41] = RED;
		BOARD_COLOURS[42] = PURPLE;
		BOARD_COLOURS[43] = ORANGE;
		BOARD_COLOURS[45] = BLUE;
		BOARD_COLOURS[46] = RED;
		BOARD_COLOURS[47] = YELLOW;
		BOARD_COLOURS[48] = GREEN;
	}

	/**
	 * Pieces per colour for player 1 and player 2, indexed by the colour constants 0 to 6.
	 */
	private int[] wcolours;
	private int[] bcolours;
	/**
	 * For each axis 0 to 3, the length of the player's unbroken run through each occupied cell
	 * along that axis; every cell of a run holds the run's full length and empty cells hold 0.
	 */
	private int[][] wLineCounts;
	private int[][] bLineCounts;
	
	public LineOrColour() {
	}

	/**
	 * Clones each inner row as well as the outer arrays, since cloning only the outer
	 * two-dimensional arrays would let the copy and the source share run counts.
	 */
	public LineOrColour(final LineOrColour target) {
		super(target);
		wLineCounts = new int[target.wLineCounts.length][];
		bLineCounts = new int[target.bLineCounts.length][];
		for (int d = 0; d < wLineCounts.length; ++d) {
			wLineCounts[d] = target.wLineCounts[d].clone();
		}
		for (int d = 0; d < bLineCounts.length; ++d) {
			bLineCounts[d] = target.bLineCounts[d].clone();
		}
		this.wcolours = target.wcolours.clone();
		this.bcolours = target.bcolours.clone();
	}

	@Override
	public void init(final Object resolver, final Object json) throws FactoryException {
		super.init(resolver, json);
		final int numCells = topology.cellCount();
		// Four axes suffice because increase walks each axis both ways, using direction d and its
		// opposite d + 4.
		wLineCounts = new int[4][numCells];
		bLineCounts = new int[4][numCells];
		wcolours = new int[7];
		bcolours = new int[7];
		mover = 1;
	}

	/**
	 * Expects an empty cell, because run lengths are rebuilt on the assumption that the cell adds
	 * one to each axis. Any who other than 1 is recorded for player 2.
	 */
	public void setCellAt(final int cellId, final int who) {
		if (who == 1) {
			for (int d = 0; d < 4; ++d) {
				increase(wLineCounts[d], cellId, d);
			}
			++wcolours[BOARD_COLOURS[cellId]];
		} else {
			for (int d = 0; d < 4; ++d) {
				increase(bLineCounts[d], cellId, d);
			}
			++bcolours[BOARD_COLOURS[cellId]];
		}
	}

	/**
	 * Joins the runs on both sides of cellId along axis d. Each run cell stores the whole run
	 * length, so the neighbours' values give the lengths directly. With cells 8 and 10 already
	 * owned on the row axis (each holding 1), placing 9 gives 1 + 1 + 1 = 3, which is then written
	 * over 9, 10 and 8. Negative adjacency entries mark the board edge.
	 */
	final void increase(final int[] lineCounts, final int cellId, final int d) {
		final int[][] adjacencies = topology.adjacencies();
		final int opp = d + 4;
		int total = 1;
		int next = adjacencies[cellId][d];
		if (next >= 0) {
			total += lineCounts[next];
		}
		int prev = adjacencies[cellId][opp];
		if (prev >= 0) {
			total += lineCounts[prev];
		}
		lineCounts[cellId] = total;
		// A lone cell has no run cells beside it to update.
		if (total == 1) return;
		int pos;
		// Stops at the board edge or at the first empty cell, whose count is 0.
		for (pos = next ; pos >= 0 && lineCounts[pos] > 0 ; pos = adjacencies[pos][d]) {
			lineCounts[pos] = total;
		}
		for (pos = prev ; pos >= 0 && lineCounts[pos] > 0 ; pos = adjacencies[pos][opp]) {
			lineCounts[pos] = total;
		}
	}

	/**
	 * Any occupied cell has a run of at least 1 on every axis, so axis 0 alone tells who owns it.
	 */
	public int getCellAt(final int cellId) {
		if (wLineCounts[0][cellId] != 0) return 1;
		if (bLineCounts[0][cellId] != 0) return 2;
		return 0;
	}

	@Override
	public void applyActionForCell(final int cell) {
		setCellAt(cell, mover);
		doLineTests(cell);
		mover ^= 3;
	}
	
	@Override
	public LineOrColour deepCopy() {
		return new LineOrColour(this);
	}

	/**
	 * Must run before the mover switches, as it reads the mover's own counts; only the placed
	 * cell's colour and runs can have changed, so only those are checked.
	 */
	private void doLineTests(final int cell) {
		final int[][] lineCounts = mover == 1 ? wLineCounts : bLineCounts;
		final int[] colours = mover == 1 ? wcolours : bcolours;
		if (colours[BOARD_COLOURS[cell]] >= 5) {
			winner = mover;
		}
		// The loop stops as soon as a winner is set, including by the colour test above.
		for (int d = 0 ; d < 4 && winner == 0 ; ++d) {
			final int len = lineCounts[d][cell];
			if (5 <= len) {
				winner = mover;
			}
		}
		// A draw is declared only when the last empty cell is filled without a win.
		if (winner == 0 && numEmpties() == 0) {
			winner = -1;
		}
	}

	@Override
	public List<Skin> skins() {
		final List<Skin> skins = super.skins();
		skins.add(new NoughtSkin());
		return skins;
	}
	
	@Override
	public List<DrawableItem> drawables(final Object resolver) {
		final List<DrawableItem> results = super.drawables(resolver);
		for (final int cell : topology.liveCells()) {
			final int owner = getCellAt(cell);
			if (owner == 0) continue;
			// The skin key is the NoughtSkin class name plus # and the owner, e.g. NoughtSkin#2
			// for player 2.
			results.add(new DrawableItem(cell, NoughtSkin.class.getSimpleName() + "#" + owner));
		}
		return results;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		// Indexed by player number; slot 0 stays 0 because empty cells are skipped.
		int[] count = new int[numPlayers + 1];
		for (final int cell : topology.liveCells()) {
			final int owner = getCellAt(cell);
			if (owner == 0) continue;
			++count[owner];
		}
		return count;
	}
}
