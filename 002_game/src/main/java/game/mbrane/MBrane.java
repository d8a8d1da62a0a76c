/*
 * Plays a two-player game on a 9x9 board. As with a sudoku digit, placing a value removes it from
 * that cell's row, column and 3x3 box, and the placement also adds signed influence to one or more
 * of the nine boxes. applyAction updates the board, the possibility masks, the dead-cell count,
 * the influence totals and the XOR hash together. Once all 81 cells are dead, or on a pass,
 * scoreBoard resolves the boxes from strongest to weakest influence and sets the winner.
 * generateActions caches its list in the inherited actions field, and drawables reads that list
 * with the board, influence and scoring order to build the display.
 */
package game.mbrane;

import aiai.core.action.ActionInstance;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class MBrane extends BaseGame {
	/**
	 * Centre cell of each 3x3 box, indexed by region i (box column i % 3, box row i / 3); after
	 * scoring, the owner overlay is drawn here, so a three-cell-wide image covers the whole box.
	 */
	private static final int[] INFLUENCE_CENTRE_CELLS = { 10, 13, 16, 37, 40, 43, 64, 67, 70 };
	/**
	 * Cells that MBraneBoard.createPositions lays out as a 3x3 block after the 81 board cells and
	 * the palette cells 81–89, so display cell 90 + i sits where region i sits within the board.
	 */
	private static final int[] INFLUENCE_DISPLAY_CELLS = { 90, 91, 92, 93, 94, 95, 96, 97, 98 };
	// Per cell: the region receiving full influence first, then regions receiving half influence
	private static final int[][] INFLUENCE_SPREAD = { { 0 }, { 0 }, { 0, 1 }, { 1, 0 }, { 1 }, { 1, 2 }, { 2, 1 }, { 2 },
			{ 2 }, { 0 }, { 0 }, { 0, 1 }, { 1, 0 }, { 1 }, { 1, 2 }, { 2, 1 }, { 2 }, { 2 }, { 0, 3 }, { 0, 3 },
			{ 0, 1, 3, 4 }, { 1, 0, 4, 3 }, { 1, 4 }, { 1, 2, 4, 5 }, { 2, 1, 5, 4 }, { 2, 5 }, { 2, 5 }, { 3, 0 },
			{ 3, 0 }, { 3, 0, 4, 1 }, { 4, 3, 1, 0 }, { 4, 1 }, { 4, 5, 1, 2 }, { 5, 4, 2, 1 }, { 5, 2 }, { 5, 2 },
			{ 3 }, { 3 }, { 3, 4 }, { 4, 3 }, { 4 }, { 4, 5 }, { 5, 4 }, { 5 }, { 5 }, { 3, 6 }, { 3, 6 },
			{ 3, 4, 6, 7 }, { 4, 3, 6, 7 }, { 4, 7 }, { 4, 5, 7, 8 }, { 5, 4, 8, 7 }, { 5, 8 }, { 5, 8 }, { 6, 3 },
			{ 6, 3 }, { 6, 3, 7, 4 }, { 7, 6, 3, 4 }, { 7, 4 }, { 7, 8, 4, 5 }, { 8, 7, 5, 4 }, { 8, 5 }, { 8, 5 },
			{ 6 }, { 6 }, { 6, 7 }, { 7, 6 }, { 7 }, { 7, 8 }, { 8, 7 }, { 8 }, { 8 }, { 6 }, { 6 }, { 6, 7 },
			{ 7, 6 }, { 7 }, { 7, 8 }, { 8, 7 }, { 8 }, { 8 }, };
	/**
	 * Bit above the owner field, so board >> 4 on a converted cell gives 8 | owner; readers that
	 * need the bare owner mask it with & 3.
	 */
	private static final int CONVERTED_FLAG = 0x80;

	// Each cell holds owner << 4 | value, plus CONVERTED_FLAG when captured during scoring
	private int[] board;
	/**
	 * Net signed influence per region: player 1 adds and player 2 subtracts, so the sign says who
	 * leads a box and the magnitude sets the scoring order.
	 */
	private double[] influence;
	// Bitmask of values still playable on each cell
	private int[] possibilities;
	/**
	 * Cells with no playable value left, filled or blocked; each is counted once because
	 * disablePossibilities counts only the change to zero, and reaching 81 ends the game.
	 */
	private int deadCount;
	/**
	 * For each region, the 1-based scoring pass that resolved it; null until scoreBoard runs, and
	 * the copy constructor keeps that null.
	 */
	private int[] order;
	/**
	 * Indexed by order values, which run from 1 to at most 9 because each scoring pass resolves at
	 * least one region.
	 */
	private static final String[] ORDINALS = { "0th", "1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th", "9th" };

	public MBrane() {

	}

	@Override
	final public MBrane deepCopy() {
		return new MBrane(this);
	}

	/**
	 * Clones every mutable array so a search can change the copy's board, influence and
	 * possibilities without touching this game.
	 */
	public MBrane(MBrane that) {
		super(that);
		this.board = that.board.clone();
		this.influence = that.influence.clone();
		this.possibilities = that.possibilities.clone();
		this.deadCount = that.deadCount;
		this.order = that.order == null ? null : that.order.clone();
	}

	@Override
	final public void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
		// The tables and box arithmetic assume 81 cells in nine rows of nine, so any other size is
		// refused after the base init has read the topology.
		if (topology.dimensions()[0] != 9 || topology.dimensions()[1] != 9) {
			throw new UnsupportedOperationException("Only 9x9 boards are supported!");
		}
		this.board = new int[9 * 9];
		influence = new double[9];
		possibilities = new int[board.length];
		// Nine low bits set: values 0 to 8 start open on every cell.
		Arrays.fill(possibilities, 0x1FF);
	}

	@Override
	final public List<ActionInstance> generateActions() {
		// Returns the cached list when present; nullMove clears it so the next call rebuilds it
		// for the new mover.
		if (!actions.isEmpty()) {
			return actions;
		}
		for (int cell = 0; cell < board.length; cell++) {
			int val = possibilities[cell];
			if (val == 0) {
				continue;
			}
			// Walks the set bits lowest first, clearing each before finding the next; e.g. val
			// 0b101 yields MAdd(cell, 0) then MAdd(cell, 2) and stops when val reaches 0.
			int v = Integer.numberOfTrailingZeros(val);
			while (val != 0) {
				val &= ~(1 << v);
				actions.add(new MAdd(cell, v));
				v = Integer.numberOfTrailingZeros(val);
			}
		}
		return actions;
	}

	@Override
	final public void applyAction(ActionInstance ai) {
		// A pass scores the board at once, which sets winner, then still flips the side-to-move
		// hash and hands over the turn.
		if (ai.isPass()) {
			scoreBoard();
			hash ^= phashes[0];
			advancePlayer();
			return;
		}
		MAdd action = (MAdd) ai;
		int to = action.cell();
		// Player number in the high nibble and value 0–8 in the low nibble, so even a value-0
		// counter leaves the cell non-zero; the largest code is 2 << 4 | 8 = 40.
		board[to] = mover << 4 | action.value;

		hash ^= hashes[board[to]][to];
		// The filled cell loses all options and is counted dead here; the row, column and box
		// loops below then skip it because disablePossibilities ignores cells already at zero.
		possibilities[to] = 0;
		deadCount++;

		// gridPos[0] is the column and gridPos[1] the row, matching calcCellId(column, row); the
		// first loop clears the value along the row, the second along the column.
		int[] coords = topology.getCell(to).gridPos;
		for (int c = 0; c < 9; c++) {
			disablePossibilities(topology.calcCellId(c, coords[1]), action.value);
		}
		for (int r = 0; r < 9; r++) {
			disablePossibilities(topology.calcCellId(coords[0], r), action.value);
		}

		// Box coordinates in units of three; e.g. column 5, row 7 gives subC 1, subR 2, so the
		// loop covers columns 3–5 and rows 6–8.
		int subC = coords[0] / 3;
		int subR = coords[1] / 3;
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				disablePossibilities(topology.calcCellId(subC * 3 + c, subR * 3 + r), action.value);
			}
		}

		// E.g. player 2 placing 6 on a cell with spread {1, 0} gives region 1 −6 and region 0 −3.
		double value = mover == 1 ? action.value : -action.value;
		influence[INFLUENCE_SPREAD[to][0]] += value;
		for (int i = 1; i < INFLUENCE_SPREAD[to].length; i++) {
			influence[INFLUENCE_SPREAD[to][i]] += (value / 2.0);
		}

		// Scores once no cell on the board can take any value.
		if (deadCount >= 81) {
			scoreBoard();
		}

		// Flips the side-to-move component of the hash before the turn passes.
		hash ^= phashes[0];
		advancePlayer();
	}

	/**
	 * Removes one value from a still-open cell and counts the cell dead only when that removal
	 * empties its mask; cells already at zero are left alone, so none is counted twice.
	 */
	final private void disablePossibilities(int cell, int val) {
		if (possibilities[cell] != 0) {
			possibilities[cell] &= ~(1 << val);
			if (possibilities[cell] == 0) {
				deadCount++;
			}
		}
	}

	/**
	 * Each pass takes every unscored region whose absolute influence equals the current maximum,
	 * so ties resolve together, each pass resolves at least one region, and the loop ends within
	 * nine passes. A region leaning to one player turns every opposing counter in its box to that
	 * player, flags it converted, and feeds the counter's value into the cell's half-influence
	 * neighbour regions, which can change how and when later regions resolve.
	 */
	final private void scoreBoard() {
		order = new int[9];
		boolean[] scored = new boolean[9];
		// p1regions is a net count: +1 per region won by player 1, −1 per region won by player 2,
		// and nothing for zero-influence regions.
		int scoredCount = 0, p1regions = 0, pass = 1;

		while (scoredCount < 9) {
			// Starting at 0.0 still works when every remaining region is zero, because absolute
			// values are never below 0 and the tie test then picks them all.
			double best = 0.0;
			for (int i = 0; i < 9; i++) {
				if (scored[i] == false) {
					best = Math.max(best, Math.abs(influence[i]));
				}
			}
			for (int i = 0; i < 9; i++) {
				if (scored[i] == false && best == Math.abs(influence[i])) {
					scored[i] = true;
					scoredCount++;
					order[i] = pass;

					if (influence[i] > 0) {
						p1regions += 1;
						int subC = i % 3;
						int subR = i / 3;
						for (int r = 0; r < 3; r++) {
							for (int c = 0; c < 3; c++) {
								int cell = topology.calcCellId(subC * 3 + c, subR * 3 + r);
								if (board[cell] != 0) {
									int owner = board[cell] >> 4;
									int value = board[cell] & 0x0F;
									if (owner != 1) {
										board[cell] = 1 << 4 | value | CONVERTED_FLAG;
										// Starts at 1 to skip the cell's own box, the region now
										// being resolved, and adds the full value rather than
										// half; e.g. a converted 4 on a cell with spread {0, 1, 3,
										// 4} adds 4 to regions 1, 3 and 4.
										for (int ncell = 1; ncell < INFLUENCE_SPREAD[cell].length; ncell++) {
											influence[INFLUENCE_SPREAD[cell][ncell]] += value;
										}
									}
								}
							}
						}
					} else if (influence[i] < 0) {
						p1regions -= 1;
						int subC = i % 3;
						int subR = i / 3;
						for (int r = 0; r < 3; r++) {
							for (int c = 0; c < 3; c++) {
								int cell = topology.calcCellId(subC * 3 + c, subR * 3 + r);
								if (board[cell] != 0) {
									int owner = board[cell] >> 4;
									int value = board[cell] & 0x0F;
									if (owner != 2) {
										board[cell] = 2 << 4 | value | CONVERTED_FLAG;
										for (int ncell = 1; ncell < INFLUENCE_SPREAD[cell].length; ncell++) {
											// Mirror of the player-1 case: subtracting pulls
											// neighbour regions toward player 2.
											influence[INFLUENCE_SPREAD[cell][ncell]] -= value;
										}
									}
								}
							}
						}
					}
				}
			}
			pass++;
		}

		// The player with more regions wins; an equal count sets winner to −1.
		if (p1regions > 0) {
			winner = 1;
		} else if (p1regions < 0) {
			winner = 2;
		} else {
			winner = -1;
		}

	}

	@Override
	final public List<Skin> skins() {
		// Registers the counter skin so the keys built by MBraneCounterSkin.key resolve when
		// drawing.
		List<Skin> skins = super.skins();
		skins.add(new MBraneCounterSkin());
		return skins;
	}

	@Override
	final public String stateDescription() {
		return super.stateDescription();
	}

	@Override
	final public List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> drawables = super.drawables(resolver);

		for (int cell = 0; cell < board.length; cell++) {
			if (board[cell] != 0) {
				// & 3 strips CONVERTED_FLAG from the owner; converted counters get the "x" suffix,
				// which matches the shrunken images MBraneCounterSkin registers.
				int owner = (board[cell] >> 4) & 3;
				int value = board[cell] & 0x0F;
				String cvt = (board[cell] & CONVERTED_FLAG) == 0 ? "" : "x";
				drawables.add(new DrawableItem(cell, MBraneCounterSkin.key(value, owner) + cvt));
			} else if (possibilities[cell] == 0) {
				// An empty cell that can no longer take any value is marked with a red X.
				drawX(drawables, (Drawer) resolver, cell);
			}
		}

		// Marks each value that appears in any legal move; each is drawn once at palette cell 81 +
		// value in the mover's colours, the same cell MAdd.fromCell returns.
		boolean[] legal = new boolean[9];
		generateActions();
		for (ActionInstance ai : actions) {
			legal[((MAdd) ai).value] = true;
		}

		for (int pos = 0; pos < 9; pos++) {
			if (legal[pos]) {
				drawables.add(new DrawableItem(board.length + pos, MBraneCounterSkin.key(pos, mover)));
			}
		}

		// winner stays 0 while the game runs, so live influence numbers are shown; after scoring,
		// box owner overlays and each region's pass ordinal are shown instead.
		if (winner == 0) {
			for (int inf = 0; inf < influence.length; inf++) {
				drawInfluence(drawables, (Drawer) resolver, INFLUENCE_DISPLAY_CELLS[inf], influence[inf]);
			}
		} else {
			for (int inf = 0; inf < influence.length; inf++) {
				drawOwner(drawables, (Drawer) resolver, INFLUENCE_CENTRE_CELLS[inf], influence[inf]);
				drawPass(drawables, (Drawer) resolver, INFLUENCE_DISPLAY_CELLS[inf], order[inf], influence[inf]);
			}
		}
		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		// Indexed by owner after masking off the converted flag; index 0 stays zero since every
		// occupied cell has owner 1 or 2.
		int[] count = new int[numPlayers + 1];

		for (int cell = 0; cell < board.length; cell++) {
			if (board[cell] != 0) {
				int owner = (board[cell] >> 4) & 3;
				count[owner]++;
			}
		}
		return count;
	}

	final private static void drawPass(List<DrawableItem> result, Drawer drawer, int cell, int pass, double value) {
		String display = ORDINALS[pass];
		String key = ("p" + pass) + (value > 0 ? "-ivory" : "-indigo");
		Color colour = value >= 0 ? Colours.BLACK.getColour() : Colours.GOLD.getColour();
		Color bgcolour = value >= 0 ? Colours.IVORY.getColour() : Colours.INDIGO.getColour();

		// Images are built once per key and cached in the drawer; this key depends only on the
		// pass and the sign of the influence.
		if (!drawer.containsKey(key)) {
			BufferedImage bi = new BufferedImage(drawer.cellSize(), drawer.cellSize(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = bi.createGraphics();
			g2d.setColor(bgcolour);
			g2d.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			g2d.drawImage(FontUtilities.createTextImage(display, 1.0, colour, drawer.cellSize(), drawer.cellSize()), 0,
					0, null);
			g2d.setColor(Color.BLACK);
			g2d.drawRect(0, 0, bi.getWidth(), bi.getHeight());
			g2d.dispose();
			drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 0x10, bi));
		}
		result.add(new DrawableItem(cell, key));
	}

	final private static void drawInfluence(List<DrawableItem> result, Drawer drawer, int cell, double value) {
		String display = String.format("%4.1f", Math.abs(value));
		// The display shows the magnitude to one decimal and the colours show the sign, while the
		// key holds the exact double, so each distinct value gets its own cached image.
		String key = "f" + value;
		Color colour = value >= 0 ? Colours.BLACK.getColour() : Colours.GOLD.getColour();
		Color bgcolour = value >= 0 ? Colours.IVORY.getColour() : Colours.INDIGO.getColour();

		if (!drawer.containsKey(key)) {
			BufferedImage bi = new BufferedImage(drawer.cellSize(), drawer.cellSize(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = bi.createGraphics();
			g2d.setColor(bgcolour);
			g2d.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			g2d.drawImage(FontUtilities.createTextImage(display, 2.0, colour, drawer.cellSize(), drawer.cellSize()), 0,
					0, null);
			g2d.setColor(Color.BLACK);
			g2d.drawRect(0, 0, bi.getWidth(), bi.getHeight());
			g2d.dispose();
			drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 0x10, bi));
		}
		result.add(new DrawableItem(cell, key));
	}

	final private static void drawX(List<DrawableItem> result, Drawer drawer, int cell) {
		String key = "X";

		if (!drawer.containsKey(key)) {
			BufferedImage bi = FontUtilities.createTextImage(key, 1.0, Colours.RED.getColour(), drawer.cellSize(),
					drawer.cellSize());
			drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 0x10, bi));
		}
		result.add(new DrawableItem(cell, key));
	}

	final private static void drawOwner(List<DrawableItem> result, Drawer drawer, int cell, double value) {
		// A zero-influence region belongs to nobody and gets no overlay.
		if (value == 0) {
			return;
		}
		String key = "winner-" + (value > 0 ? "ivory" : "violet");
		Color colour = value >= 0 ? Colours.IVORY.getColour(100) : Colours.INDIGO.getColour(100);

		if (!drawer.containsKey(key)) {
			// Three cells wide and high, centred on the box's centre cell, so it covers the whole
			// 3x3 box.
			BufferedImage bi = new BufferedImage(drawer.cellSize() * 3, drawer.cellSize() * 3,
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = bi.createGraphics();
			g2d.setColor(colour);
			g2d.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			g2d.dispose();
			drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 0x10, bi));
		}
		result.add(new DrawableItem(cell, key));
	}

	@Override
	final public void initHashes(int pieceDim, int boardDim, int playerDim) {
		Random r = HashGenerator.classRng(getClass());
		// 0x29 = 41 rows cover every piece code 0 to 2 << 4 | 8 = 40 used as the first hashes
		// index in applyAction.
		this.hashes = HashGenerator.hashArray2D(r, 0x29, boardDim);
		this.phashes = HashGenerator.hashArray1D(r, playerDim);
		this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
	}

	/**
	 * Passes the turn without touching the board: flips the side-to-move hash, bumps the history
	 * count, and drops the cached actions and action hashes so they are rebuilt for the new mover.
	 */
	@Override
	public void nullMove() {
		hash ^= phashes[0];
		advancePlayer();
		histCount++;
		actions.clear();
		actionHashes = null;
	}

}
