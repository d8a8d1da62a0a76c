/*
 * Implements the Gyges board game and a kangaroo variant (isKang) as a heuristic minimax game on
 * cells 0 to 35, where pieces have heights 1 to 3 and belong to no player. generateActions offers
 * one of three kinds of action: drops onto the home column, multi-step moves built depth first by
 * recurseAdd, or punches once a piece is active. applyAction updates board, off pools, goals and
 * an XOR hash incrementally. A move that ends on an occupied cell leaves the turn open through
 * activePiece and activeHeight, and advancePlayer ends the turn, clearing the crossed-edge set
 * kept in boundaries.
 */
package game.leroy.claude;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

@SuppressWarnings({"boxing", "hiding", "javadoc", "static-method"})
public class Gyges extends BaseGame implements MinimaxGame {
	// Indexed [player][column][cell]; player 0 is empty. Column 0 is the player's home column:
	// player 1 reads cells whose index mod 6 is 0 upward, player 2 runs mirrored from cells 5, 11
	// and so on, so column 5 of one player is the other's home.
	private static final int[][][] CELLS_BY_COLUMN = new int[][][]{
		new int[][]{},
		new int[][]{
			{ 0,  6, 12, 18, 24, 30},
			{ 1,  7, 13, 19, 25, 31},
			{ 2,  8, 14, 20, 26, 32},
			{ 3,  9, 15, 21, 27, 33},
			{ 4, 10, 16, 22, 28, 34},
			{ 5, 11, 17, 23, 29, 35},
		},
		new int[][]{
			{ 5, 11, 17, 23, 29, 35},
			{ 4, 10, 16, 22, 28, 34},
			{ 3,  9, 15, 21, 27, 33},
			{ 2,  8, 14, 20, 26, 32},
			{ 1,  7, 13, 19, 25, 31},
			{ 0,  6, 12, 18, 24, 30},
		}
	};
	// Index 0 is unused; player 1 moves forward in direction 1 and player 2 in direction 3, and
	// XOR with 2 swaps these to give the reverse.
	private static final int[] FORWARD = new int[]{-1, 1, 3};
	private static final int NOSCORE = 0;
	private static final int SCORE = 1;
	// CELLS_TO_DIRNS[from][to] is the direction 0 to 3 from a cell to a neighbour, or -1 when the
	// cells are not adjacent.
	private int[][] CELLS_TO_DIRNS;
	// GOALS[who] is the opponent's home column, the only cells from which a final step may leave
	// the board to score.
	private BitSet[] GOALS;
	// WEIGHTS[who][height][cell]; height 0 stays zero, so empty cells add nothing in
	// calcHeuristics.
	private int[][][] WEIGHTS;
	private int[] lastScoreState;
	// Count of continuation moves at the front of the action list while a piece is active,
	// otherwise 0.
	private int threshold;
	// Height of the piece on each cell, 0 when empty.
	private int[] board;
	// activePiece is the cell where the moving piece landed on another, -1 when none; the moving
	// piece is held off the board with its height in activeHeight.
	private int activePiece, activeHeight;
	// off[who] keeps two bits per height (bits 0-1 height 1, 2-3 height 2, 4-5 height 3), one per
	// piece not on the board; goals[who] counts pieces scored.
	private int[] off, goals;
	// Bit cell*4+d marks an edge already crossed this turn, set from both sides.
	private BitSet boundaries;
	private boolean isKang;
	// Path of the latest move for drawing, with -1 for off-board ends; advancePlayer nulls it, so
	// it survives only when a move leaves a piece active.
	private int[] lastPath;
	private long[][] ohashes, ghashes;
	private long[] bhashes;
	private long[][] ihashes;
	public Gyges() {}
	@Override
	public Gyges deepCopy() { return new Gyges(this); }
	// Mutable state is cloned so copies evolve apart; lookup tables, hash tables and lastPath are
	// shared by reference and are only reassigned, never written into.
	public Gyges(Gyges that) {
		super(that);
		this.board = that.board.clone();
		this.activePiece = that.activePiece;
		this.activeHeight = that.activeHeight;
		this.off = that.off.clone();
		this.goals = that.goals.clone();
		this.boundaries = (BitSet)that.boundaries.clone();
		this.isKang = that.isKang;
		this.threshold = that.threshold;
		this.lastScoreState = that.lastScoreState.clone();
		this.CELLS_TO_DIRNS = that.CELLS_TO_DIRNS;
		this.GOALS = that.GOALS;
		this.WEIGHTS = that.WEIGHTS;
		this.ohashes = that.ohashes;
		this.ghashes = that.ghashes;
		this.bhashes = that.bhashes;
		this.ihashes = that.ihashes;
		this.lastPath = that.lastPath;
	}
	@Override
	public void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
		final int cellCount = topology.cellCount();

		board = new int[cellCount];
		activePiece = -1;
		boundaries = new BitSet(cellCount * 4);
		// Index 0 is unused; 63 sets all six bits, so each player starts with two pieces of each
		// height off the board.
		off = new int[]{0, 63, 63};
		isKang = JSONUtilities.findBoolean(json, "isKang", false);
		lastScoreState = new int[numPlayers + 1];

		// fill out the reverse lookup table.
		CELLS_TO_DIRNS = new int[cellCount][cellCount];
		for(int cell = 0; cell < cellCount; cell++) {
			Arrays.setAll(CELLS_TO_DIRNS[cell], (v)->-1);
			for(int d = 0; d < 4; ++d) {
				// Missing neighbours give -1 and leave the entry at -1.
				int to = topology.adjacencies()[cell][d];
				if (to >= 0)
					CELLS_TO_DIRNS[cell][to] = d;
			}
		}

		// calculate the goal squares.
		GOALS = new BitSet[]{null, new BitSet(cellCount), new BitSet(cellCount)};
		// who^3 swaps 1 and 2, so each goal is the other player's column 0.
		for(int who = 1; who <=2; ++who)
			for(int cell: CELLS_BY_COLUMN[who^3][0])
				GOALS[who].set(cell);

		// compute a weighting for value of each placement
		goals = new int[numPlayers + 1];
		WEIGHTS = new int[numPlayers + 1][4][cellCount];

		for(int who = 1; who <=2; ++who)
			for(int col = 0; col < 6; ++col)
				for(int cell: CELLS_BY_COLUMN[who][col])
					for(int h = 1; h <= 3; h++){
						// Home-column weight grows with height, elsewhere it is the triangular
						// number of col+1. Example for player 1, col 4, h 1, not on a side edge:
						// 5*6/2 = 15, and col+h == 5 adds 18, giving 33; col 3, h 3 gives 10+36 =
						// 46, or 43 on a side edge.
						WEIGHTS[who][h][cell] = col == 0 ? h*10 : (col+1)*(col+2)/2;
						// penalise placement on the side edges.
						if (topology.adjacencies()[cell][0] == -1 || topology.adjacencies()[cell][2] == -1)
							WEIGHTS[who][h][cell] -= col;
						// high value when the height reaches exactly past the far column.
						if (col + h == 6)
							WEIGHTS[who][h][cell] += 6*6;
						if (col + h == 5 || col + h > 6)
							WEIGHTS[who][h][cell] += 6*3;

					}
		System.out.println(Arrays.deepToString(WEIGHTS));
	}
	@Override
	public List<ActionInstance> generateActions() {
		// The list is cached per state, so threshold is only reset when actions are rebuilt.
		if (!actions.isEmpty())
			return actions;

		// no move order partition unless a piece is active.
		threshold = 0;

		// Dropping is forced if pieces are in off. Only home row cells are available in this case.
		if (!isKang && off[mover] > 0) {
			for(int cell: CELLS_BY_COLUMN[mover][0]) {
				if (board[cell] == 0) {
					// Each pair of bits is nonzero while a piece of that height remains, giving
					// one drop per available height on each empty home cell.
					if ((off[mover] & 0b11) != 0)			actions.add(new GygesDrop(cell, 1));
					if ((off[mover] & 0b1100) != 0)			actions.add(new GygesDrop(cell, 2));
					if ((off[mover] & 0b11_0000) != 0)		actions.add(new GygesDrop(cell, 3));
				}
			}
		}
		else if (activePiece < 0) {
			// In the kangaroo variant, off pieces enter by moves from off the board, and if any
			// entry exists, pieces on the board may not move.
			if (off[mover] > 0)	{
				if ((off[mover] & 0b11) != 0)
					addOffMoves(1);
				if ((off[mover] & 0b1100) != 0)
					addOffMoves(2);
				if ((off[mover] & 0b11_0000) != 0)
					addOffMoves(3);
				if (actions.size() > 0)
					return actions;
			}
			// Columns are tried from home outward and generation stops at the first one whose
			// pieces have any legal move; if every piece in column 0 is blocked, column 1 is
			// tried.
			for (int[] col: CELLS_BY_COLUMN[mover]) {
				for (int cell: col)
					if (board[cell] != 0) addMoves(cell);
				if (actions.size() > 0)
					return actions;
			}
		}
		else {
			// The step count comes from the landed-on piece (board[activePiece]) while the carried
			// piece keeps activeHeight; continuation moves come first, threshold records their
			// number, and punches follow.
			addMoves(activePiece);
			threshold = actions.size();
			displace(activePiece);
		}
		// A pass is added only when nothing is legal, and applyAction rejects it.
		if (actions.isEmpty())
			actions.add(new ForcedPass());
		return actions;
	}
	// Scans from column 5 toward home; once a column holding any piece is met (the active cell
	// counts, as the landed-on piece is still there), every empty cell in it and in nearer columns
	// is a punch target. If column 3 is the farthest occupied, targets lie in columns 0 to 3.
	private final void displace(int cell) {
		boolean backRowFound = false;
		for(int idx = 5; idx >= 0; --idx) {
			final int[] cells = CELLS_BY_COLUMN[mover][idx];
			backRowFound |= hasPiece(cells);
			if (backRowFound) {
				for(int ncell: cells)
					if (board[ncell] == 0)
						actions.add(new GygesPunch(cell, ncell));
			}
		}
	}
	private final boolean hasPiece(int[] cells) {
		for(int ncell:cells)
			if (board[ncell] != 0)
				return true;
		return false;
	}
	private final void addMoves(int cell) {
		int height = board[cell];
		// One slot for the start plus one per step, so the step count equals the height.
		int[] steps = new int[height + 1];
		steps[0] = cell;
		recurseAdd(steps, 1);
	}
	// Fills steps[index] depth first, trying each direction, and emits a clone once full because
	// the same array is reused.
	private final void recurseAdd(int[] steps, int index) {
		if (index == steps.length) {
			actions.add(new GygesMove(steps.clone()));
			return;
		}
		// last stops a step straight back to the previous cell.
		int last = (index >= 2) ? steps[index - 2] : -1;
		int from = steps[index - 1];

		for(int d = 0; d < 4; ++d) {
			int to = topology.adjacencies()[from][d];
			steps[index] = to;
			// A step is blocked by no neighbour, reversal or an edge crossed this turn; the inner
			// test still lets the final step leave through direction 1 or 3 from a goal cell when
			// the mover did not score last turn, storing -1 as the score marker.
			if (to < 0 || last == to || !canCross(from,d)) {
				if (lastScoreState[mover] == NOSCORE && to == -1 && (d == 1 || d == 3) && index == steps.length - 1 && GOALS[mover].get(from))
					recurseAdd(steps, index + 1);
			}
			else if (board[to] == 0 || index == steps.length - 1)
				recurseAdd(steps, index + 1);
		}
	}
	private final boolean canCross(int from, int d) {
		// Bit layout shared with setBoundaryBetween and BarrierSkin drawing.
		int index = from * 4 + d;
		return !boundaries.get(index);
	}
	// Kangaroo entry: -1 then a home cell as the first step; a height-1 move ends on that cell and
	// may land on a piece, while taller pieces pass through it, so it must be empty.
	private final void addOffMoves(int height) {
		int[] steps = new int[height + 1];
		steps[0] = -1;
		for(int cell: CELLS_BY_COLUMN[mover][0])
			if (board[cell] == 0 || height == 1) {
				steps[1] = cell;
				recurseAdd(steps, 2);
			}
	}
	@Override
	public final void applyAction(ActionInstance ai) {
		// Boundary hashes are XORed out first and back in at the end, so the hash follows the
		// boundary set after the action, which is empty once the turn has ended.
		hash ^= boundaryHashes();
		lastPath = null;
		switch (ai.idx()) {
		case ForcedPass.IDX:
			throw new UnsupportedOperationException("Moves should always be possible!");

		case GygesMove.IDX: {
			final int[] cells = ((GygesMove)ai).cells;
			lastPath = cells;
			// On a continuation the path length is the landed-on height, but the piece carried is
			// still activeHeight.
			int height = (activePiece >= 0) ? activeHeight : cells.length - 1;
			// Only the first action of a turn takes the piece from a cell or the off pool;
			// afterwards it is already held.
			if (activePiece < 0) {
				if (cells[0] < 0)
					decrementOff(mover, height);
				else {
					int from = cells[0];
					hash ^= hashes[height][from];
					board[from] = 0;
				}
			}
			// Marks every crossed edge so later steps this turn cannot reuse it.
			for(int cidx = 0; cidx < cells.length - 1; cidx++)
				setBoundaryBetween(cells[cidx], cells[cidx + 1]);

			int to = cells[cells.length - 1];
			if (to < 0) {
				hash ^= ghashes[mover][goals[mover]];
				++goals[mover];
				hash ^= ghashes[mover][goals[mover]];
				if (!isKang || goals[mover] >= 3)
					winner = mover;
				// The scored piece joins the opponent's off pool.
				incrementOff(mover^3,height);
				advancePlayer();
				// Must follow advancePlayer, which resets the finishing player's entry to NOSCORE;
				// mover^3 is now the scorer, and SCORE then blocks scoring on their next turn.
				hash ^= ihashes[mover^3][lastScoreState[mover^3]];
				lastScoreState[mover^3] = SCORE;
				hash ^= ihashes[mover^3][lastScoreState[mover^3]];
			}
			else if (board[to] == 0) {
				board[to] = height;
				hash ^= hashes[board[to]][to];
				advancePlayer();
			}
			else
				setActive(to, height);
		}
		break;

		case GygesDrop.IDX: {
			int to = ai.toCell(this);
			int height = ((GygesDrop)ai).height;
			decrementOff(mover,height);
			board[to] = height;
			hash ^= hashes[board[to]][to];
			// Without the kangaroo rule the turn passes only when the pool is empty, so a player
			// drops pieces in consecutive actions.
			if (off[mover] == 0)
				advancePlayer();
		}
		break;

		case GygesPunch.IDX: {
			// The landed-on piece moves to the empty target and the carried piece takes its cell;
			// carrying a 1 onto a 3 leaves 1 at from and 3 at the target.
			int from = ai.fromCell(this);
			int to = ai.toCell(this);
			hash ^= hashes[board[from]][from];
			board[to] = board[from];
			board[from] = activeHeight;
			hash ^= hashes[board[from]][from];
			hash ^= hashes[board[to]][to];
			advancePlayer();
		}
		break;
		}
		hash ^= boundaryHashes();
	}
	private final long boundaryHashes() {
		long h = 0;
		for(int boundary = boundaries.nextSetBit(0); boundary >= 0; boundary = boundaries.nextSetBit(boundary + 1))
			h ^= bhashes[boundary];
		return h;
	}
	private final void setBoundaryBetween(int from, int to) {
		// Off-board ends have no edge to block.
		if (from < 0 || to < 0)
			return;
		boundaries.set(from * 4 + CELLS_TO_DIRNS[from][to]);
		boundaries.set(to * 4 + CELLS_TO_DIRNS[to][from]);
	}
	// hashes[0][cell] marks the active cell and the extra column hashes[h][cellCount] the active
	// height; each old value is XORed out before the new one, and (-1, 0) clears both.
	private final void setActive(int cell, int height) {
		if (activePiece >= 0)
			hash ^= hashes[0][activePiece];
		activePiece = cell;
		if (activePiece >= 0)
			hash ^= hashes[0][activePiece];

		hash ^= hashes[activeHeight][topology.cellCount()];
		activeHeight = height;
		hash ^= hashes[activeHeight][topology.cellCount()];
	}
	private final void decrementOff(int who, int height) {
		hash ^= ohashes[who][off[who]];
		// Clears the pair's low bit if set, else the high one: from 63, height 2 clears bit 2 to
		// give 59, then bit 3 to give 51.
		int test1 = (1 << (height - 1) * 2);
		int test2 = test1 << 1;
		if ((off[who] & test1) != 0)
			off[who] &= ~test1;
		else
			off[who] &= ~test2;
		hash ^= ohashes[who][off[who]];
	}
	private final void incrementOff(int who, int height) {
		hash ^= ohashes[who][off[who]];
		// Sets the low bit if clear, else the high one: from 51, height 2 gives 55 and then 63.
		int test1 = (1 << (height - 1) * 2);
		int test2 = test1 << 1;
		if ((off[who] & test1) == 0)
			off[who] |= test1;
		else
			off[who] |= test2;
		hash ^= ohashes[who][off[who]];
	}
	@Override
	public final void advancePlayer() {
		// Ends the turn: drops per-turn state and resets the finishing player's score flag before
		// the player hashes are swapped around the mover change.
		boundaries.clear();
		setActive(-1, 0);
		lastPath = null;
		hash ^= ihashes[mover][lastScoreState[mover]];
		lastScoreState[mover] = NOSCORE;
		hash ^= ihashes[mover][lastScoreState[mover]];
		hash ^= phashes[mover];
		super.advancePlayer();
		hash ^= phashes[mover];
	}
	@Override
	public List<Skin> skins() {
		final List<Skin> skins = super.skins();
		skins.add(new KangarooPieceSkin());
		skins.add(new BarrierSkin());
		skins.add(new DiscPieceSkin());
		skins.add(new PathSkin());
		return skins;
	}
	@Override
	public String getPlayerName(int playerId) {
		switch(playerId) {
		case 1: return "Left";
		case 2: return "Right";
		default: return super.getPlayerName(playerId);
		}
	}
	@Override
	public String stateDescription() {
		if (winner != 0)
			return super.stateDescription();
		final String cannotScoreMsg = (lastScoreState[mover] == SCORE) ? " (scored Last turn)." : ".";
		if (off[mover] > 0)
			return getOwnerName() + " to add a piece" + cannotScoreMsg;
		else if (activePiece >= 0)
			return getOwnerName() + " to take an action at " + topology.cellToDescription(activePiece) + cannotScoreMsg;
		else
			return super.stateDescription() + cannotScoreMsg;
	}
	@Override
	public List<DrawableItem> drawables(Object resolver) {
		final List<DrawableItem> drawables = super.drawables(resolver);
		if (isKang)
			kangDrawables(drawables, resolver);
		else
			gygesDrawables(drawables, resolver);
		return drawables;
	}
	private final void gygesDrawables(List<DrawableItem> drawables, Object resolver) {
		drawPath(drawables);
		final BitSet activeCells = getActiveCells();
		for(int cell = 0; cell < topology.cellCount(); cell++) {
			// Every cell gets an entry, empty ones with height 0; modifier 1 marks cells that
			// start a legal action.
			if (board[cell] >= 0)
				drawables.add(new DrawableItem(cell, DiscPieceSkin.key(board[cell],activeCells.get(cell)?1:0)));
			for(int d = 0; d <= 3; d++)
				if (boundaries.get(cell*4+d))
					drawables.add(new DrawableItem(cell, BarrierSkin.key(d)));
		}
		if (activePiece >= 0)
			drawables.add(new DrawableItem(activePiece, DiscPieceSkin.key(activeHeight,1)));
		// Off pieces sit on slots past the board, cellCount+1 to +3 for player 1 and +6 to +8 for
		// player 2, highlighted while their owner is to move with no active piece.
		for(int who = 1; who <= 2; who++)
			for(int h = 1; h <= 3; h++)
				if ((off[who] & (0b11 << (2*(h - 1)))) != 0) {
					int modifier = (who == mover && activePiece < 0) ? 1 : 0;
					drawables.add(new DrawableItem(topology.cellCount() + (who - 1)*5 + h, DiscPieceSkin.key(h,modifier)));
				}
	}
	private final void kangDrawables(List<DrawableItem> drawables, Object resolver) {
		drawPath(drawables);
		final BitSet activeCells = getActiveCells();
		for(int cell = 0; cell < topology.cellCount(); cell++) {
			if (board[cell] >= 0) {
				// Colour follows the mover, as pieces have no owner.
				final String modifier = (activeCells.get(cell) ? "Active" : "") + ((mover == 1) ? "L" : "R");
				drawables.add(new DrawableItem(cell, KangarooPieceSkin.key(board[cell],modifier,0)));
			}
			for(int d = 0; d <= 3; d++)
				if (boundaries.get(cell*4+d))
					drawables.add(new DrawableItem(cell, BarrierSkin.key(d)));
		}
		if (activePiece >= 0) {
			final String modifier = "Active" + ((mover == 1) ? "L" : "R");
			drawables.add(new DrawableItem(activePiece, KangarooPieceSkin.key(activeHeight,modifier,0)));
		}
		for(int who = 1; who <= 2; who++)
			for(int h = 1; h <= 3; h++) {
				int offBits = off[who] & (0b11 << (2*(h - 1)));
				if (offBits != 0) {
					final String modifier = ((who == mover && activePiece < 0) ? "Active" : "") + ((who == 1) ? "L" : "R");
					// The last key argument is how many of that height are off, 1 or 2.
					drawables.add(new DrawableItem(topology.cellCount() + (who - 1)*5 + h, KangarooPieceSkin.key(h,modifier,Integer.bitCount(offBits))));
				}
			}
		if (isKang) {
			final Drawer drawer = (Drawer) resolver;
			for(int who = 1; who <= 2; who++)
				drawText(drawables, drawer, Integer.toString(goals[who]),topology.cellCount() + (who - 1)*5 + 4, Colours.GOLD.getColour());
		}
	}
	@Override
	public int[] getOwnedPieceCounts() {
		final int[] count = new int[numPlayers + 1];
		for(int cell = 0; cell < topology.cellCount(); cell++)
			if (board[cell] > 0)
				count[0]++;
		for(int who = 1; who <= 2; who++)
			for(int h = 1; h <= 3; h++) {
				int offBits = off[who] & (0b11 << (2*(h - 1)));
				if (offBits != 0)
					count[who]++;
			}
		return count;
	}
	// Arrows join consecutive path cells by direction; an end at -1 has no neighbour, so it uses
	// the mover's forward direction or its reverse, depending on whether a piece is active.
	void drawPath(List<DrawableItem> drawables) {
		if (lastPath != null) {
			int start = lastPath[0];
			for(int idx = 1; idx < lastPath.length; idx++) {
				int next = lastPath[idx];
				if (start >= 0 && next >= 0)
					drawables.add(new DrawableItem(start, PathSkin.key(CELLS_TO_DIRNS[start][next])));
				else if (start >= 0)
					drawables.add(new DrawableItem(start, PathSkin.key((activePiece >= 0) ? FORWARD[mover] : FORWARD[mover]^2)));
				else
					drawables.add(new DrawableItem(next, PathSkin.key((activePiece >= 0) ? FORWARD[mover]^2 : FORWARD[mover])));
				start = next;
			}
		}
	}
	private BitSet getActiveCells() {
		final BitSet activeCells = new BitSet(topology.cellCount());
		// Uses the cached action list or builds it; off-board from cells are filtered out.
		for(final ActionInstance ai: generateActions()) {
			final int from = ai.fromCell(this);
			if (from >= 0 && from < topology.cellCount())
				activeCells.set(from);
		}
		return activeCells;
	}
	@Override
	public void initHashes(int pieceDim, int boardDim, int playerDim) {
		Random r = HashGenerator.classRng(getClass());

		// Sizes follow the indexing: boundary bits, 64 off masks, goal counts 0 to 3, heights 0 to
		// 3 over cells plus the active-height column, and two score states.
		bhashes = HashGenerator.hashArray1D(r, boardDim * 4);
		ohashes = HashGenerator.hashArray2D(r, playerDim, 64);
		ghashes = HashGenerator.hashArray2D(r, playerDim, 4);
		hashes = HashGenerator.hashArray2D(r, 4, boardDim + 1);
		ihashes = HashGenerator.hashArray2D(r, playerDim + 1, 2);

		phashes = HashGenerator.hashArray1D(r, playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
	}
	// Same slot layout as drawing: cellCount+1 to +3 for player 1 and +6 to +8 for player 2.
	final int offCell(int height) {
		return topology.cellCount() + (mover - 1)*5 + height;
	}
	final int goalCell() {
		// The opponent's slot base: cellCount+5 when player 1 moves, cellCount when player 2
		// moves.
		return topology.cellCount() + ((mover^3) - 1)*5;
	}
	@Override
	public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags) { return new GygesGameDrawer(this, width, height, flags); }
	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
		// With a piece active, threshold splits the continuation moves from the punches.
		if (threshold == 0)
			return super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
		else
			return FastMaths.permutationWithPartition(ThreadLocalRandom.current(), numActions(), threshold);
	}
	@Override
	public int[] calcHeuristics() {
		final int[] scores = new int[numPlayers + 1];
		// scored goals dominate the evaluation.
		scores[1] += (goals[1] * 10000);
		scores[2] += (goals[2] * 10000);
		// Both players value every piece with their own weights, since pieces have no owner.
		for(int cell = 0; cell < topology.cellCount(); cell++) {
			// value pieces in relation to their position.
			int height = board[cell];
			scores[1] += WEIGHTS[1][height][cell];
			scores[2] += WEIGHTS[2][height][cell];
		}
		// The held piece is off the board, so it is counted for the mover only.
		if (activePiece >= 0)
			scores[mover] += WEIGHTS[mover][activeHeight][activePiece];
		return scores;
	}
	@Override
	public boolean isHeuristic() {
		return true;
	}
	@Override
	public void nullMove() {
		// Passes the turn without a move and drops the cached actions so the next call rebuilds
		// them.
		advancePlayer();
		histCount++;
		actions.clear();
		actionHashes = null;
	}
	@Override
	public boolean isStable() {
		return true;
	}
}
