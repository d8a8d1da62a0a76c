/*
 * Runs a connection game on a rectangular grid. Each placement writes the mover's number into the
 * board and joins the stone to same-colour neighbours through a group table. A player wins when a
 * joined group touches both edges that player needs. Group ids live in cellGroups, with group
 * sizes in groupCounts and touched-edge bits in gsides; merge keeps the lowest id among the joined
 * groups and folds the others into it. Turn order is an optional fixed opening followed by a
 * repeating cycle, both read from the inventory.
 */
package game.misc;

import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import game.StrictPlacementGame;

import java.util.List;

import world.piece.skin.GoStoneSkin;

public class ChainLightning extends StrictPlacementGame {
	// adjacency directions through which each player's stones connect
	private static final int[][] DIRECTIONS = {{}, {0, 1, 2, 3, 4, 5, 6, 7}, {1, 3, 5, 7}};
	/**
	 * Optional opening order of player numbers; left empty, play starts straight in the repeating
	 * cycle.
	 */
	private int[] firstMoves = new int[0];
	private int[] repeatMoves;
	private int lastPos;
	/**
	 * Per-cell edge bits, set once in init; a corner carries two, e.g. column 0 row 0 gets SFLAG |
	 * WFLAG.
	 */
	private int[] goalFlags;
	private static final int NFLAG = 1, SFLAG = 1 << 1, EFLAG = 1 << 2, WFLAG = 1 << 3;
	// edges a player's group must touch to win
	private static final int[] WINS = {0, NFLAG | SFLAG, WFLAG | EFLAG};
	private int[] board;
	/**
	 * Group id of each occupied cell; 0 means no group, since ids start at 1.
	 */
	private int[] cellGroups;
	private int[] groupCounts;
	/**
	 * Edge bits gathered by each group id, cleared to 0 when the group is absorbed into another.
	 */
	private int[] gsides;
	private int nextId;
	/**
	 * Scratch list of ids to fold in during one merge; allocated on first need and not copied by
	 * the copy constructor.
	 */
	private int[] mergers;

	public ChainLightning() {
	}

	@Override public final void init(Object gconfig, Object inventory) throws FactoryException {
		super.init(gconfig, inventory);
		var numCells = topology.cellCount();
		board = new int[numCells];
		cellGroups = new int[numCells];
		groupCounts = new int[numCells];
		gsides = new int[numCells];
		nextId = 1;
		lastPos = -1;
		Object firstTurns = JSONUtilities.searchValueForKey(inventory, "firstTurns");
		if (firstTurns != null) {
			// JSON numbers arrive as Long values and are narrowed to player numbers.
			List<Long> turns = (List<Long>) firstTurns;
			firstMoves = new int[turns.size()];
			for (int i = 0; i < turns.size(); ++i)
				firstMoves[i] = (byte) (long) turns.get(i);
		}
		Object repeatingTurns = JSONUtilities.searchValueForKey(inventory, "repeatingTurns");
		if (repeatingTurns != null) {
			List<Long> turns = (List<Long>) repeatingTurns;
			repeatMoves = new int[turns.size()];
			for (int i = 0; i < turns.size(); ++i)
				repeatMoves[i] = (byte) (long) turns.get(i);
		} else {
			// Without a configured cycle, players take turns in the order 1, 2, ... numPlayers.
			repeatMoves = new int[numPlayers];
			for (int i = 0; i < numPlayers; ++i)
				repeatMoves[i] = (byte) (1 + i);
		}
		goalFlags = new int[numCells];
		int rows = topology.dimensions()[1];
		int cols = topology.dimensions()[0];
		// Row 0 is tagged south and the last row north; the next loop tags column 0 west and the
		// last column east.
		for (int i = 0; i < cols; ++i) {
			goalFlags[topology.calcCellId(i, 0)] |= SFLAG;
			goalFlags[topology.calcCellId(i, rows - 1)] |= NFLAG;
		}
		for (int i = 0; i < rows; ++i) {
			goalFlags[topology.calcCellId(0, i)] |= WFLAG;
			goalFlags[topology.calcCellId(cols - 1, i)] |= EFLAG;
		}
		mover = playerForMove(0);
	}

	/**
	 * Board and group arrays change during play and are cloned; the turn tables and goalFlags are
	 * shared because nothing changes them after init.
	 */
	private ChainLightning(ChainLightning template) {
		super(template);
		board = template.board.clone();
		cellGroups = template.cellGroups.clone();
		groupCounts = template.groupCounts.clone();
		gsides = template.gsides.clone();
		nextId = template.nextId;
		lastPos = template.lastPos;
		firstMoves = template.firstMoves;
		repeatMoves = template.repeatMoves;
		goalFlags = template.goalFlags;
	}

	@Override public ChainLightning deepCopy() {
		return new ChainLightning(this);
	}

	@Override public final void advancePlayer() {
		lastPlayer = mover;
		mover = playerForMove(histCount + 1);
	}

	/**
	 * With firstMoves {1} and repeatMoves {2, 2, 1, 1}, move 3 maps to repeatMoves[(3 - 1) % 4] =
	 * 1, so player 1 moves.
	 */
	public final int playerForMove(int number) {
		if (number < firstMoves.length)
			return firstMoves[number];
		return repeatMoves[(number - firstMoves.length) % repeatMoves.length];
	}

	@Override public final void applyActionForCell(final int cell) {
		lastPos = cell;
		// The stone must be on the board before merge compares neighbours, and checkWin must come
		// after merge because it reads the merged group's edge bits.
		board[cell] = mover;
		merge(mover, cell);
		checkWin(cell);
		advancePlayer();
	}

	private final void checkWin(int cell) {
		var who = board[cell];
		var gid = cellGroups[cell];
		if ((gsides[gid] & WINS[who]) == WINS[who])
			winner = who;
	}

	private int getNextId() {
		return nextId++;
	}

	private final void merge(int mover, int cell) {
		var piece = board[cell];
		// ref tracks the lowest neighbouring group id; Integer.MAX_VALUE means no matching
		// neighbour has been found yet.
		int mcount = 0, ref = Integer.MAX_VALUE;
		var adjacent = topology.adjacencies()[cell];
		for (int i : DIRECTIONS[mover]) {
			var neighbor = adjacent[i];
			if (neighbor < 0 || board[neighbor] != piece)
				continue;
			var group = cellGroups[neighbor];
			// A neighbour in a higher-id group is queued for merging. A lower one becomes the new
			// ref and the old ref is queued instead, so the lowest id survives. A group reached
			// twice is queued twice, and the second mergeIn finds it already empty and changes
			// nothing.
			if (ref == Integer.MAX_VALUE)
				ref = group;
			else if (ref < group) {
				if (mergers == null)
					mergers = new int[64];
				mergers[mcount++] = group;
			} else if (ref > group) {
				if (mergers == null)
					mergers = new int[64];
				mergers[mcount++] = ref;
				ref = group;
			}
		}
		if (ref != Integer.MAX_VALUE) {
			cellGroups[cell] = ref;
			groupCounts[ref] += 1;
			gsides[ref] |= goalFlags[cell];
			for (int i = 0; i < mcount; ++i)
				mergeIn(ref, mergers[i]);
		} else {
			// No matching neighbour, so the stone starts a new group of one.
			var share = getNextId();
			cellGroups[cell] = share;
			groupCounts[share] = 1;
			gsides[share] |= goalFlags[cell];
		}
	}

	/**
	 * Moves the size and edge bits into ref, zeroes the absorbed group's entries, and relabels its
	 * cells with a scan over every cell.
	 */
	private final void mergeIn(int ref, int group) {
		if (ref == group)
			return;
		gsides[ref] |= gsides[group];
		gsides[group] = 0;
		groupCounts[ref] += groupCounts[group];
		groupCounts[group] = 0;
		for (int i = 0; i < cellGroups.length; ++i)
			if (cellGroups[i] == group)
				cellGroups[i] = ref;
	}

	@Override public final List<DrawableItem> drawables(Object textureManager) {
		var dvals = super.drawables(textureManager);
		for (int i = 0; i < board.length; ++i)
			switch (board[i]) {
			case 0:
				break;
			default:
				// After a win, stones whose group lacks its owner's required edges get the key
				// ending in x, so only stones in a completed group keep the plain key.
				if (winner != 0 && (gsides[cellGroups[i]] & WINS[board[i]]) != WINS[board[i]])
					dvals.add(new DrawableItem(i, GoStoneSkin.class.getSimpleName() + "#" + board[i] + "x"));
				else
					dvals.add(new DrawableItem(i, GoStoneSkin.class.getSimpleName() + "#" + board[i]));
				break;
			}
		return dvals;
	}

	@Override public int[] getOwnedPieceCounts() {
		return super.countPieces(board);
	}

	@Override public final List<Skin> skins() {
		var skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}
}
