/*
 * Implements a stone game in which each player owns two sibling colours: yellow and red for player
 * 1, dark and grey for player 2. After the opening move, a turn places a bloom of one colour and
 * then, optionally, one of its sibling colour, after which enemy groups with no empty neighbour
 * are removed. board holds colours and cellGroups holds same-colour group ids kept up by merge,
 * with 0 meaning empty. lastCell and lastColour carry the half-finished turn between the two
 * placements. generateActions classifies candidate cells through liberty helpers that share a
 * cache and the stack scratch buffer; trial positions are made by cloning board and groups and
 * then restoring them.
 */
package game.nick_bentley.blooms;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Option;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public final class Blooms extends BaseGame {

	/**
	 * Pre-increments, so the first id handed out is 1 and id 0 stays free for empty cells, which
	 * captureGroup resets to 0.
	 */
	public int getNextId() {
		return ++nextId;
	}
	
	/**
	 * Parity gives the owner: odd colours (yellow, red) belong to player 1 and even ones (dark,
	 * grey) to player 2, which isEnemyPiece relies on.
	 */
	private static final int YELLOW = 1;
	private static final int RED = 3;
	private static final int DARK = 2;
	private static final int GREY = 4;
	/**
	 * Indexed by player number; row 0 is empty because players are numbered from 1.
	 */
	private static final int[][] PLAYER_COLOURS = { {}, { YELLOW, RED }, {DARK, GREY} };
	
	/**
	 * Colour of the first bloom placed this turn, or 0 when none is pending; lastCell is its cell,
	 * or -1.
	 */
	private int lastColour;
	private int lastCell;
	/**
	 * Cells allowed for the sibling bloom after a constrained first placement; null otherwise, and
	 * generateActions picks its branch on that.
	 */
	private int[] legalMoves;
	/**
	 * Live cells only, trimmed in init; copies share it because it is never written after init.
	 */
	private int[] onboard;
	
	private int[] board;
	/**
	 * Same-colour group id per cell; a yellow and a red stone never share a group even when
	 * adjacent, since merge joins only equal colours.
	 */
	private int[] cellGroups;
	
	private int nextId;
	/**
	 * Player who made the first pass that did not end the game; wins on equal scores.
	 */
	private int firstPass;
	
	/**
	 * Maps a colour to its owning player; index 0 (empty) maps to 0.
	 */
	private static final int[] COLOUR_TO_OWNER = {0, 1, 2, 1, 2};
	
	/**
	 * Each colour's sibling, yellow and red, dark and grey, so applying it twice returns the
	 * original colour.
	 */
	private static final int[] TO_SIBLING = {0, RED, GREY, YELLOW, DARK};
	
	public Blooms() {
		
	}
	
	@Override
	public void init(final Object resolver, final Object json) throws FactoryException {
		super.init(resolver, json);
		final int numCells = topology.cellCount();
		this.board = new int[numCells];
		this.cellGroups = new int[numCells];
		this.lastColour = 0;
		this.lastCell = -1;
		// Live cells are gathered into a full-size buffer, then trimmed to the count found.
		int n = 0;
		this.onboard = new int[topology.cellCount()];
		for (final int cell : topology.liveCells()) {
			this.onboard[n++] = cell;
		}
		this.onboard = Arrays.copyOf(onboard, n);
		// A board-sized scratch stack suffices because each flood fill pushes a cell at most once.
		this.stack = new int[this.board.length];
	}
	
	public Blooms(final Blooms that) {
		super(that);
		this.board = that.board.clone();
		this.cellGroups = that.cellGroups.clone();
		this.nextId = that.nextId;
		this.lastColour = that.lastColour;
		this.lastCell = that.lastCell;
		// A fresh stack keeps the copy's flood fills from overwriting this instance's scratch
		// buffer.
		this.legalMoves = that.legalMoves == null ? null : that.legalMoves.clone();
		this.firstPass = that.firstPass;
		this.onboard = that.onboard;
		this.stack = new int[this.board.length];
	}
	
	@Override
	public Blooms deepCopy() {
		return new Blooms(this);
	}
	
	@Override
	public List<ActionInstance> generateActions() {
		// Actions are cached until cleared; a non-empty list is returned as is.
		if (!this.actions.isEmpty()) {
			return this.actions;
		}
		// Forced branch: the first bloom came with a list of permitted sibling cells, so only
		// those are offered.
		if (this.legalMoves != null) {
			final int col = TO_SIBLING[this.lastColour];
			for (final int cell : this.legalMoves) {
				this.actions.add(new AddBloom(col, cell, null, AddBloom.CAT_FORCED));
			}
		} else if (this.lastColour == 0) {
			// First placement: every empty live cell is tried with both of the mover's colours.
			// The liberty cache is shared across all candidates; empty cells hold empty-neighbour
			// counts, stones hold their group's count, and 0 means not yet computed.
			final int[] liberties = new int[this.board.length];
			boolean[] captures = null;
			for (final int cell : this.onboard) {
				if (this.board[cell] != 0) {
					continue;
				}
				// Tests run in order: an empty neighbour, a same-colour group keeping more than
				// one liberty, a capture. If the passing test would still take a sibling group's
				// last liberty, or none passes, addlegalCombos looks for sibling placements that
				// make the pair legal.
				for (int col : PLAYER_COLOURS[this.mover]) {
					if (cellHasLiberties(liberties, cell)) {
						// friendly unconnected liberty
						if (doesNotEndangerSibling(captures, liberties, col, cell)) {
							this.actions.add(new AddBloom(col, cell, null, AddBloom.CAT_NORMAL));
						} else {
							addlegalCombos(col, cell);
						}
					} else if (cellHasFriendWithLiberties(liberties, col, cell)) {
						// friendly connected liberty
						if (doesNotEndangerSibling(captures, liberties, col, cell)) {
							this.actions.add(new AddBloom(col, cell, null, AddBloom.CAT_NO_LIBERTIES));
						} else {
							addlegalCombos(col, cell);
						}
					} else if (cellCanCapture(liberties, col, cell)) {
						// capture of an enemy
						if (doesNotEndangerSibling(captures, liberties, col, cell)) {
							this.actions.add(new AddBloom(col, cell, null, AddBloom.CAT_CAPTURE));
						} else {
							addlegalCombos(col, cell);
						}
					} else {
						addlegalCombos(col, cell);
					}
				}
			}
			// No pass is offered on the opening move, when history is empty.
			if (this.histCount > 0) {
				this.actions.add(new VoluntaryPass());
			}
		} else {
			// Second placement: only the first bloom's sibling colour may be placed, and the
			// liberty tests treat stones the first bloom would capture as empty.
			final int[] liberties = new int[this.board.length];
			final int col = TO_SIBLING[this.lastColour];
			final boolean[] captures = calcCaptures();
			for (final int cell : this.onboard) {
				if (this.board[cell] != 0) {
					continue;
				}
				// Unlike the first-placement branch, a cell failing every test is simply not
				// offered; there is no combo fallback here.
				if (cellHasLiberties(captures, liberties, cell)) {
					// sibling unconnected liberty
					if (doesNotEndangerSibling(captures, liberties, col, cell) ||
							doesNotEndangerSiblingAfterCapture(col, cell) ) {
						this.actions.add(new AddBloom(col, cell, null, AddBloom.CAT_NORMAL));
					}
				} else if (cellHasFriendWithLiberties(captures, liberties, col, cell)) {
					// sibling connected liberty
					if (doesNotEndangerSibling(captures, liberties, col, cell) ||
							doesNotEndangerSiblingAfterCapture(col, cell)) {
						this.actions.add(new AddBloom(col, cell, null, AddBloom.CAT_NO_LIBERTIES));
					}
				} else if (cellCanCapture(liberties, col, cell)) {
					// capture of an enemy
					if (doesNotEndangerSibling(captures, liberties, col, cell)  ||
							doesNotEndangerSiblingAfterCapture(col, cell)) {
						this.actions.add(new AddBloom(col, cell, null, AddBloom.CAT_CAPTURE));
					}
				}
			}
			// The second bloom can always be skipped.
			this.actions.add(new SkipSecondPlacement());
		}
		return this.actions;
	}

	/**
	 * Marks every cell of enemy groups next to lastCell that have no empty neighbour, i.e. what
	 * the first bloom would capture; the first bloom must already be on the board.
	 */
	private boolean[] calcCaptures() {
		final boolean[] captured = new boolean[this.board.length];
		// Six slots hold one entry per neighbour, so cells need at most six neighbours. Dedup
		// compares only with the previous entry, so a group may be listed twice, which just
		// re-marks the same cells.
		final int[] captures = new int[6];
		int ccount = 0;
		for (final int ncell : topology.neighbours()[this.lastCell]) {
			if (isEnemyPiece(this.board[this.lastCell], this.board[ncell])) {
				if (ccount == 0 || cellGroups[ncell] != cellGroups[captures[ccount - 1]]) {
					if (!hasLiberties(ncell)) {
						captures[ccount++] = ncell;
					}
				}
			}
		}
		for (int c = 0; c < ccount; c++) {
			final int cell = captures[c];
			final int group = cellGroups[cell];
			for (int test = 0; test < cellGroups.length; ++test) {
				if (cellGroups[test] == group) {
					captured[test] = true;
				}
			}
		}
		return captured;
	}
	
	/**
	 * Pairs a first bloom of col at cell with a sibling bloom at each other empty cell touching an
	 * enemy stone. Each trial places both, merges them, applies captures, checks both with
	 * isValidPlacement, then restores. Passing cells become the availableMoves of one
	 * CAT_CONSTRAINED action; with none, this cell and colour yield no action.
	 */
	private void addlegalCombos(final int col, final int cell) {
		int[] allLegal = new int[this.board.length];
		int lcount = 0;
		for (int ocell = 0; ocell < this.board.length; ++ocell) {
			if (ocell == cell || this.board[ocell] != 0) {
				continue;
			}
			boolean hasEnemy = false;
			for (final int ncell : topology.neighbours()[ocell]) {
				hasEnemy |= isEnemyPiece(col, this.board[ncell]);
			}
			if (!hasEnemy) {
				continue;
			}
			
			// Swapping the clones back undoes the merges and captures; nextId is restored too, or
			// each trial would consume ids.
			final int[] saveBoard = this.board.clone();
			final int[] saveGroups = this.cellGroups.clone();
			final int saveNextId = this.nextId;
			this.board[cell] = col;
			merge(cell);
			this.board[ocell] = TO_SIBLING[col];
			merge(ocell);
			applyFullCaptures(cell, ocell, col);
			
			if (isValidPlacement(cell, col) && isValidPlacement(ocell, TO_SIBLING[col])) {
				allLegal[lcount++] = ocell;
			}
			
			this.board = saveBoard;
			this.cellGroups = saveGroups;
			this.nextId = saveNextId;
		}

		if (lcount > 0) {
			this.actions.add(new AddBloom(col, cell, Arrays.copyOf(allLegal, lcount), AddBloom.CAT_CONSTRAINED));
		}
	}
	
	/**
	 * Expects captures already applied: rejects the placement if its group has no empty neighbour,
	 * or if any adjacent sibling-colour group has none.
	 */
	private boolean isValidPlacement(final int cell, final int col) {
		if (!hasLiberties(cell)) {
			//suicide move
			return false;
		}
		for (final int ncell : topology.neighbours()[cell]) {
			if (this.board[ncell] == TO_SIBLING[col]) {
				if (!hasLiberties(ncell)) {
					//self suicide
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns false when placing col at cell would leave an adjacent sibling-colour group with no
	 * liberty. Sibling groups next to cell are counted once each. Enemy groups next to cell with
	 * exactly one liberty are noted as capturable, limited to cells in capturedLastMove when it is
	 * non-null. A sibling group is then cleared if one of its stones touches an empty cell other
	 * than cell, a capturable group, or a cell captured last move.
	 */
	private boolean doesNotEndangerSibling(final boolean[] capturedLastMove, final int[] liberties, final int col, final int cell) {
		final int sib = TO_SIBLING[col];
		boolean hasSibling = false;
		boolean hasEnemy = false;
		for (final int ncell : topology.neighbours()[cell]) {
			hasSibling |= sib == this.board[ncell];
			hasEnemy |= isEnemyPiece(col, this.board[ncell]);
		}
		int endangeredFriendCount = 0;
		if (hasSibling) {
			// Group ids run from 1 to nextId, so these arrays are indexed by id directly; empty
			// cells have id 0, which is never marked.
			final boolean[] capturedGroups = new boolean[this.nextId + 1];
			final boolean[] endangeredGroups = new boolean[this.nextId + 1];
			for (final int ncell : topology.neighbours()[cell]) {
				if (sib == this.board[ncell] && !endangeredGroups[this.cellGroups[ncell]]) {
					endangeredFriendCount += 1;
					endangeredGroups[this.cellGroups[ncell]] = true;
				} else if (hasEnemy && isEnemyPiece(col, this.board[ncell]) && !capturedGroups[this.cellGroups[ncell]] && (capturedLastMove == null || capturedLastMove[ncell])) { 
					if (countLiberties(liberties, ncell) == 1) {
						capturedGroups[this.cellGroups[ncell]] = true;
					}
				}
			}
			// Stops early once every endangered group has been cleared.
			for (int c = 0; c < this.board.length && endangeredFriendCount > 0; ++c) {
				if (endangeredGroups[this.cellGroups[c]]) {
					for (final int ncell : topology.neighbours()[c]) {
						// && binds tighter than ||, so the ncell != cell exclusion applies only to
						// the empty-cell test; cell itself is empty, and without it every adjacent
						// sibling group would look safe.
						if (ncell != cell && this.board[ncell] == 0 
								|| capturedGroups[this.cellGroups[ncell]]
								|| (capturedLastMove != null && capturedLastMove[ncell])) {
							endangeredGroups[this.cellGroups[c]] = false;
							endangeredFriendCount -= 1;
							break;
						}
					}
				}
			}
		}
		//Does not endanger a friendly piece
		if (endangeredFriendCount == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Second-placement fallback: replays the first bloom and col at cell on the live arrays,
	 * removes enemy groups left with no empty neighbour around both, and reports whether every
	 * lastColour stone next to cell still has one. State is restored before returning.
	 */
	private boolean doesNotEndangerSiblingAfterCapture(final int col, final int cell) {
		final int[] saveBoard = this.board.clone();
		final int[] saveGroups = this.cellGroups.clone();
		final int saveNextId = this.nextId;
		
		// lastCell already holds lastColour; any relabelling merge does here is undone with the
		// rest at the end.
		this.board[this.lastCell] = this.lastColour;
		merge(this.lastCell);
		this.board[cell] = col;
		merge(cell);
		applyFullCaptures(this.lastCell, cell, col);
		boolean isLegal = true;
		for (final int ncell : topology.neighbours()[cell]) {
			if (this.lastColour == this.board[ncell] && !hasLiberties(ncell)) {
				isLegal = false;
				break;
			}
		}
		this.board = saveBoard;
		this.cellGroups = saveGroups;
		this.nextId = saveNextId;
		return isLegal;
	}
	
	/**
	 * Owners differ exactly when colour parity differs: RED (3) against DARK (2) gives 1 and 0, so
	 * enemy; against YELLOW (1) both are odd, so not.
	 */
	private static final boolean isEnemyPiece(final int col, final int cellVal) {
		return cellVal != 0 && (cellVal & 1) != (col & 1);		
	}
	
	/**
	 * Counts empty neighbours plus those marked in captures and caches the count; a zero result
	 * looks uncached and is recomputed on the next call.
	 */
	protected boolean cellHasLiberties(final boolean[] captures, final int[] liberties, final int cell) {
		if (liberties[cell] > 0) {
			return true;
		}
		for (final int ncell : topology.neighbours()[cell]) {
			if (this.board[ncell] == 0  || captures[ncell]) {
				liberties[cell]++;
			}
		}
		if (liberties[cell] > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * As above, but only empty neighbours count.
	 */
	protected boolean cellHasLiberties(final int[] liberties, final int cell) {
		if (liberties[cell] > 0) {
			return true;
		}
		for (final int ncell : topology.neighbours()[cell]) {
			if (this.board[ncell] == 0) {
				liberties[cell]++;
			}
		}
		if (liberties[cell] > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * cell is empty and adjacent, so an enemy group with exactly one liberty has it at cell and is
	 * captured by filling it; stops at the first such group.
	 */
	protected boolean cellCanCapture(final int[] liberties, final int col, final int cell) {
		boolean canCapture = false;
		for (final int ncell : topology.neighbours()[cell]) {
			final boolean isEnemy = isEnemyPiece(col, this.board[ncell]);
			if (isEnemy) {
				canCapture = countLiberties(liberties, ncell) == 1;
			}
			if (canCapture) {
				break;
			}
		}
		return canCapture;
	}
	
	/**
	 * Only groups of exactly col count, not the sibling; more than one liberty means the group
	 * keeps at least one after cell is filled.
	 */
	protected boolean cellHasFriendWithLiberties(final boolean[] captures, final int[] liberties, final int col, final int cell) {
		boolean hasLiberties = false;
		for (final int ncell : topology.neighbours()[cell]) {
			if (this.board[ncell] == col) {
				hasLiberties = countLiberties(captures, liberties, ncell) > 1;
			}
			if (hasLiberties) {
				break;
			}
		}
		return hasLiberties;
	}
	
	protected boolean cellHasFriendWithLiberties(final int[] liberties, final int col, final int cell) {
		boolean hasLiberties = false;
		for (final int ncell : topology.neighbours()[cell]) {
			if (this.board[ncell] == col) {
				hasLiberties = countLiberties(liberties, ncell) > 1;
			}
			if (hasLiberties) {
				break;
			}
		}
		return hasLiberties;
	}
	
	/**
	 * Shared by the flood fills in the countLiberties methods, hasLiberties and countScores; none
	 * of these calls another while using it.
	 */
	private int[] stack;
	
	/**
	 * Flood-fills the group from cell through stack. counted ensures a liberty touching several
	 * stones counts once; empty or captured cells are liberties and other groups' stones are
	 * skipped. The count is written for every stone of the group, so later calls on any of them
	 * hit the cache.
	 */
	private int countLiberties(final boolean[] captured, final int[] liberties, final int cell) {
		if (liberties[cell] > 0) {
			return liberties[cell];
		}
		final int group = this.cellGroups[cell];
		int top = 0;
		final boolean[] counted = new boolean[this.board.length];
		
		this.stack[top++] = cell;
		counted[cell] = true;
		int count = 0;
		for (int ptr = 0; ptr < top; ++ptr) {
			final int test = this.stack[ptr];
			for (final int ncell : topology.neighbours()[test]) {
				if (!counted[ncell]) {
					counted[ncell] = true;
					if (this.board[ncell] != 0 && (captured == null || !captured[ncell])) {
						if (this.cellGroups[ncell] == group) {
							this.stack[top++] = ncell;
						}
					} else {
						++count;
					}
					
				}
			}
		}
		for (int ptr = 0; ptr < top; ++ptr) {
			liberties[this.stack[ptr]] = count;
		}
		return liberties[cell];
	}
	
	/**
	 * Same flood with only empty cells as liberties; two stones in a row with three distinct empty
	 * neighbours both get 3.
	 */
	protected int countLiberties(final int[] liberties, final int cell) {
		if (liberties[cell] > 0) {
			return liberties[cell];
		}
		final int group = this.cellGroups[cell];
		int top = 0;
		final boolean[] counted = new boolean[this.board.length];
		
		this.stack[top++] = cell;
		counted[cell] = true;
		int count = 0;
		for (int ptr = 0; ptr < top; ++ptr) {
			final int test = this.stack[ptr];
			for (final int ncell : topology.neighbours()[test]) {
				if (!counted[ncell]) {
					counted[ncell] = true;
					if (this.board[ncell] == 0) {
						++count;						
					} else if (this.cellGroups[ncell] == group) {
						this.stack[top++] = ncell;
					}
				}
			}
		}
		for (int ptr = 0; ptr < top; ++ptr) {
			liberties[this.stack[ptr]] = count;
		}
		return liberties[cell];
	}
	
	/**
	 * Same flood, but returns at the first empty neighbour and caches nothing.
	 */
	private boolean hasLiberties(final int cell) {
		final int group = this.cellGroups[cell];
		int top = 0;
		final boolean[] counted = new boolean[this.board.length];
		this.stack[top++] = cell;
		counted[cell] = true;
		for (int ptr = 0; ptr < top; ++ptr) {
			final int test = this.stack[ptr];
			for (final int ncell :  topology.neighbours()[test]) {
				if (!counted[ncell]) {
					counted[ncell] = true;
					if (this.board[ncell] == 0) {
						return true;
					} else if (this.cellGroups[ncell] == group) {
						this.stack[top++] = ncell;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Handles a pass; an Option, which ends the turn after the first bloom and removes only enemy
	 * groups around it; and a bloom placement, whose role depends on histCount and lastColour.
	 */
	@Override
	public void applyAction(final ActionInstance ai) {
		if (ai.idx() == VoluntaryPass.IDX) {
			//no first placement
			if (++this.consecutivePasses >= 2) {
				final int[] scores = countScores();
				if (scores[1] == scores[2]) {
					this.winner = this.firstPass;
				} else if (scores[1] > scores[2]) {
					this.winner = 1;
				} else {
					this.winner = 2;
				}
			} else {
				// Set by the first non-final pass and never reset afterwards.
				if (this.firstPass == 0) {
					this.firstPass = this.mover;
				}
				clearLast();
				advancePlayer();
			}
		}  else if (ai.idx() == Option.IDX) {
			//no capture
			applyHalfCaptures(this.lastCell);
			this.consecutivePasses = 0;
			clearLast();
			advancePlayer();
		} else {
			final int to = ai.toCell(this);
			// Opening move: a single bloom with a fresh group, and the turn passes at once with
			// lastColour left at 0.
			if (this.histCount == 0) {
				//opening move
				this.board[to] = ((AddBloom) ai).colour;
				this.cellGroups[to] = getNextId();
				advancePlayer();
			} else if (this.lastColour == 0) {
				//add initial bloom
				this.lastCell = to;
				this.lastColour = ((AddBloom) ai).colour;
				this.board[lastCell] = this.lastColour;
				merge(lastCell);
				this.legalMoves = ((AddBloom) ai).availableMoves;
				this.consecutivePasses = 0;
			} else {
				//add second bloom
				this.board[to] = TO_SIBLING[this.lastColour];
				merge(to);
				// Second bloom: captures around both blooms are resolved, then the turn ends.
				applyFullCaptures(this.lastCell, to, this.lastColour);
				this.consecutivePasses = 0;
				clearLast();
				advancePlayer();
			}
		}
	}

	/**
	 * Resets the pending-turn state so generateActions returns to its first-placement branch.
	 */
	private void clearLast() {
		this.lastColour = 0;
		this.lastCell = -1;
		this.legalMoves = null;
	}

	/**
	 * Removes enemy groups next to cell with no empty neighbour; every neighbour is checked before
	 * any removal.
	 */
	private void applyHalfCaptures(final int cell) {
		
		final int[] captures = new int[6];
		int ccount = 0;
		for (final int ncell : topology.neighbours()[cell]) {
			if (isEnemyPiece(this.board[cell], this.board[ncell])) {
				if (ccount == 0 || cellGroups[ncell] != cellGroups[captures[ccount - 1]]) {
					if (!hasLiberties(ncell)) {
						captures[ccount++] = ncell;
					}
				}
			}
		}
		for (int c = 0; c < ccount; c++) {
			captureGroup(captures[c]);
		}
	}

	/**
	 * Twelve slots cover six neighbours of each cell. The enemy test uses col1 for both cells,
	 * which holds because sibling colours share parity; all groups are found before any is
	 * removed.
	 */
	private void applyFullCaptures(final int cell1, final int cell2, final int col1) {
		final int[] captures = new int[12];
		int ccount = 0;
		for (final int ncell : topology.neighbours()[cell1]) {
			if (isEnemyPiece(col1, this.board[ncell])) {
				if (ccount == 0 || cellGroups[ncell] != cellGroups[captures[ccount - 1]]) {
					if (!hasLiberties(ncell)) {
						captures[ccount++] = ncell;
					}
				}
			}
		}
		for (final int ncell : topology.neighbours()[cell2]) {
			if (isEnemyPiece(col1, this.board[ncell])) {
				if (ccount == 0 || cellGroups[ncell] != cellGroups[captures[ccount - 1]]) {
					if (!hasLiberties(ncell)) {
						captures[ccount++] = ncell;
					}
				}
			}
		}
		for (int c = 0; c < ccount; c++) {
			captureGroup(captures[c]);
		}
	}
	
	/**
	 * Returns at once for an already-cleared cell, so a group listed twice is removed once.
	 */
	protected void captureGroup(final int cell) {
		if (this.board[cell] == 0) {
			return;
		}
		final int group = this.cellGroups[cell];
		this.board[cell] = 0;
		this.cellGroups[cell] = 0;
		for (int c = 0; c < this.cellGroups.length; ++c) {
			if (cell != c && this.cellGroups[c] == group) {
				this.board[c] = 0;
				this.cellGroups[c] = 0;
			}
		}
	}

	/**
	 * Bounds how many neighbour group ids one merge can record.
	 */
	private final int MAX_MERGERS = 64;
	
	private final int[] mergers = new int[MAX_MERGERS];
	
	/**
	 * Joins the new stone to all equal-coloured neighbour groups under the smallest id; with no
	 * such neighbour it gets a new id. Neighbour groups 5, 3, 5 give minGroup 3 and mergers [5,
	 * 5]: the cell takes 3, group 5 is relabelled 3, and the second pass finds nothing.
	 */
	protected void merge(final int cellId) {
		final int value = this.board[cellId];
		int mCount = 0;
		int minGroup = Integer.MAX_VALUE;
		for (final int ncell : topology.neighbours()[cellId]) {
			if (this.board[ncell] == value) {
				final int newGroup = this.cellGroups[ncell];
				if (minGroup == Integer.MAX_VALUE) {
					minGroup = newGroup;
				} else if (minGroup < newGroup) {
					this.mergers[mCount++] = newGroup;
				} else if (minGroup > newGroup) {
					this.mergers[mCount++] = minGroup;
					minGroup = newGroup;
				}
			}
		}
		if (minGroup != Integer.MAX_VALUE) {
			this.cellGroups[cellId] = minGroup;
			for (int g = 0; g < mCount; ++g) {
				merge(minGroup, this.mergers[g]);
			}
		} else {
			final int next = getNextId();
			this.cellGroups[cellId] = next;			
		}
	}
		
	/**
	 * One full board scan per merged id.
	 */
	private void merge(final int min, final int max) {
		if (min == max) {
			return;
		}
		for (int i = 0; i < this.cellGroups.length; ++i) {
			if (this.cellGroups[i] == max) {
				this.cellGroups[i] = min;
			}
		}
	}
	
	/**
	 * Each stone floods the empty region around it, setting its owner's bit (1 or 2) in ncolours;
	 * a bit already set stops the flood, so each region is walked once per owner. An empty cell
	 * scores only at value 1 or 2 (3 means both reached it, 0 neither). Every stone scores for its
	 * owner.
	 */
	private int[] countScores() {
		final int[] score = new int[this.numPlayers + 1];
		final int[] ncolours = new int[this.board.length];
		
		for (int cell = 0; cell < this.board.length; ++cell) {
			if (this.board[cell] != 0) {
				final int col = this.board[cell];
				final int flag = COLOUR_TO_OWNER[col];
				int ptr = 0;
				this.stack[ptr++] = cell;
				for (int next = 0; next < ptr; ++next) {
					final int test = this.stack[next];
					for (final int ncell : topology.neighbours()[test]) {						
						if (this.board[ncell] == 0 && (ncolours[ncell] & flag) == 0) {
							this.stack[ptr++] = ncell;							
							ncolours[ncell] |= flag;
						}
					}
				}
			}
		}
		for (int cell = 0; cell < this.board.length; ++cell) {
			if (this.board[cell] == 0) {
				if (ncolours[cell] == 1 || ncolours[cell]== 2) {
					++score[ncolours[cell]];
				}
			} else {
				++score[COLOUR_TO_OWNER[this.board[cell]]];
			}
		}
		return score;
	}
	
	@Override
	public List<DrawableItem> drawables(final Object resolver) {
		final Drawer drawer = (Drawer) resolver;
		final List<DrawableItem> results = super.drawables(resolver);
		// Off-board slots show the mover's colours, leaving out the one already placed this turn.
		for (final int test : PLAYER_COLOURS[this.mover]) {
			if (this.lastColour != test) {
				results.add(new DrawableItem(cellForColour(test), PieceSkin.key(test)));
			}
		}
		
		// Mid-turn preview: the first bloom's captures are applied to a copy, and stones the copy
		// removed are drawn with an "x" key suffix.
		if (this.lastColour != 0) {
			final Blooms temp = new Blooms(this);
			temp.applyHalfCaptures(this.lastCell);
			for (int cell = 0; cell < this.board.length; ++cell) {
				if (temp.board[cell] != 0) {
					results.add(new DrawableItem(cell, PieceSkin.key(temp.board[cell])));
				} else if (cell == this.lastCell) {
					results.add(new DrawableItem(cell, PieceSkin.key(this.lastColour)));
				} else if (this.board[cell] != 0) {
					results.add(new DrawableItem(cell, PieceSkin.key(this.board[cell]) + "x"));
				} else if (!topology.deadCells()[cell]) {
					results.add(new DrawableItem(cell, PieceSkin.key(0)));
				}
			}
		} else {
			for (int cell = 0; cell < this.board.length; ++cell) {
				if (this.board[cell] != 0) {
					results.add(new DrawableItem(cell, PieceSkin.key(this.board[cell])));
				} else if (!topology.deadCells()[cell]) {
					results.add(new DrawableItem(cell, PieceSkin.key(0)));
				}
			}
		}

		// Debug overlay: each cell's group id, with "x" on cells the first bloom would capture.
		if (isDebug()) {
			final boolean[] captured = this.lastColour != 0 ? calcCaptures() : new boolean[this.board.length];
			for (int cell = 0; cell < this.board.length; ++cell) {
				drawText(results, drawer, this.cellGroups[cell] + (captured[cell] ? "x" : ""), cell, Colours.BLACK.getColour());
			}
		}
		
		return results;
	}
	
	/**
	 * Index 0 is unused; 1 and 2 count each player's stones on live cells.
	 */
	@Override
	public int[] getOwnedPieceCounts() {
		final int[] count = new int[3];
		for (final int cell : topology.liveCells()) {
			if (this.board[cell] != 0) {
				++count[COLOUR_TO_OWNER[this.board[cell]]]; 
			}
		}
		return count;
	}
	
	/**
	 * Display cells after the board: yellow, red, dark and grey at offsets 0 to 3; -1 for any
	 * other value.
	 */
	int cellForColour(final int ccell) {
		switch (ccell) {
		case YELLOW:
			return topology.cellCount();
		case DARK:
			return topology.cellCount()+2;
		case RED:
			return topology.cellCount()+1;
		case GREY:
			return topology.cellCount()+3;
		}
		return -1;
	}
	
	@Override
	public String getPlayerName(final int playerId) {
		switch (playerId) {
		case 1:
			return "Yellow/Red";
		case 2:
			return "Black/Grey";
		default:
			return "";
		}
	}

	/**
	 * Random playout. Once maxMovesInPlayout steps pass (when it is positive), the last listed
	 * action is always taken. Otherwise a drawn placement is rejected and redrawn, leaving the
	 * state unchanged, if no neighbour of its target is empty or of the other parity than the
	 * mover.
	 */
	@Override
	public void evaluate() {
		int numActions = numActions();
		int stepCounter = 0;
		while (!isTerminal()) {
			if (numActions == 0) {
				throw new UnsupportedOperationException("No moves available, but game not in terminal state." + stateDebug());
			}
			if (this.maxMovesInPlayout > 0 && stepCounter++ >= this.maxMovesInPlayout) {
				applyNthAction(numActions-1);
			} else {
				final int moveIndex = ThreadLocalRandom.current().nextInt(numActions);
				ActionInstance ai = this.actions.get(moveIndex);
				if (ai.idx() != VoluntaryPass.IDX && ai.idx() != Option.IDX) 
				{
					boolean isInteresting = false;
					final int to = ai.toCell(this);
					for (final int ncell : topology.neighbours()[to]) {
						isInteresting |= (this.board[ncell] == 0);
						isInteresting |= ((this.board[ncell] & 1) != (this.mover & 1));
					}
					if (!isInteresting) {
						// pick another random move
						continue;
					}
				}
				applyNthAction(moveIndex);
			}
			if (isTerminal()) {
				break;
			}
			numActions = numActions();
		}
	}
	
	/**
	 * Mid-turn orders come from the base class. On a first placement the actions are shuffled, red
	 * and grey placements without availableMoves are dropped, and capture and no-liberty
	 * placements go to the front; the full shuffle is returned if fewer than two actions survive.
	 */
	@Override
	public int[] recommendedMoveOrder(final int searchPlayer, final int maxDepth, final int currentDepth, final int numVisits) {
		if (this.lastCell >= 0) {
			return super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
		}
		final int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
		if (order.length <= 2) {
			return order;
		}
		final int[] good = new int[order.length];
		int size = 0;
		int best = 0;
		for (int oidx = 0; oidx < order.length; ++oidx) {
			final ActionInstance ai = this.actions.get(order[oidx]);
			if (ai.idx() != Add.IDX) {
				good[size++] = order[oidx];
			} else {
				final AddBloom addBloom = (AddBloom)ai;
				if (addBloom.colour < RED || addBloom.availableMoves != null) {
					switch (addBloom.category) {
					case AddBloom.CAT_NORMAL:
					case AddBloom.CAT_FORCED:
					case AddBloom.CAT_CONSTRAINED:
						good[size++] = order[oidx];
						break;
					// Swaps into the front block: good [a, b] with best 0 and a capture c becomes
					// [c, b, a] with best 1.
					case AddBloom.CAT_CAPTURE:
					case AddBloom.CAT_NO_LIBERTIES:
						// move to the front of the order
						good[size++] = good[best];
						good[best++] = order[oidx];
						break;
					}
				}
			}
		}
		if (size > 1) {
			return Arrays.copyOf(good, size);
		}
		return order;
	}
	
	@Override
	public String stateDescription() {
		final int[] scores = countScores();
		if (isTerminal()) {
			return super.stateDescription() + "\n" + getPlayerName(1) + 
					"=" + scores[1] + ", " + getPlayerName(2) + "=" + scores[2];
		}
		final StringBuilder sb = new StringBuilder();
		sb.append(getOwnerName());
		sb.append(this.legalMoves != null ? " must capture with " : " to play ");
		// Compares mover with YELLOW and DARK, whose values 1 and 2 equal the player numbers; the
		// colour named is the first bloom's sibling, or any colour before a first bloom.
		switch (this.mover) {
		case YELLOW:
			if (this.lastColour == 0) {
				sb.append("any colour.\n");
			}
			if (this.lastColour == RED) {
				sb.append("Yellow.\n");
			}
			if (this.lastColour == YELLOW) {
				sb.append("Red.\n");	
			}
			break;
		case DARK:
			if (this.lastColour == 0) {
				sb.append("any colour.\n");
			}
			if (this.lastColour == GREY) {
				sb.append("Black.\n");
			}
			if (this.lastColour == DARK) {
				sb.append("Grey.\n");	
			}
			break;
		default:
			break;
		}
		sb.append("Est. " + getPlayerName(1) + "=" + scores[1] + ", " + getPlayerName(2) + "=" + scores[2]);
		return sb.toString();
	}
	
	@Override
	public List<Skin> skins() {
		final List<Skin> skins = super.skins(); 
		skins.add(new PieceSkin());
		return skins;
	}
	
	/**
	 * Mid-turn it skips the second bloom, otherwise it passes; histCount is bumped and the cached
	 * actions and hashes dropped so generateActions rebuilds for the new position.
	 */
	@Override
	public void nullMove() {
		if (this.lastColour != 0) {
			applyAction(new SkipSecondPlacement());
		} else {
			applyAction(new VoluntaryPass());
		}
		++this.histCount;
		this.actions.clear();
		this.actionHashes = null;
	}
}
