/*
 * Plays a placement game on a hex board of at most 49 cells, stored as 64-bit bitboards, where
 * each connected group of one player's stones is a bug: its cell mask sits in bugs and cellToBug
 * maps each cell to that bug. After a stone is added, applyAction finds the mover's bugs that
 * touch an opponent bug of the same shape (up to the ops/identity symmetries) and could still
 * grow. If exactly one bug qualifies, it eats at once; if several do, bugsThatCanCapture stays set
 * so that generateActions offers CaptureBug choices. Eating sets bugsToGrow, so the same player
 * must then add a stone beside the eater. The turn passes only when both masks are zero.
 */
package game.nick_bentley.bug;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;

import world.piece.skin.GoStoneSkin;

/**
 * Owners are 0 for empty and 1 or 2 for the players, so mover ^ 3 gives the opponent.
 */
public class BugGameXL extends BaseGame {

	/** Cells which are actually on the board */
	long valid;

	/** Masks for shifting bitbards and preventing wrapping of the bit patterns */
	long[] masks;

	/** numbers to left shift by to move up in the various directions */
	int[] shifts;

	/** map cells to owners */
	int[] cellToOwner;
	/** maps cells to bug indices */
	int[] cellToBug;
	/** bug descriptors */
	long[] bugs;
	/** largest group size */
	int biggestGroup;
	/** the groups that must be grown */
	long bugsToGrow;
	/** bugs that must/can capture */
	long bugsThatCanCapture;
	/** if we can merge bugs when adding a stone */
	boolean mergingAllowed;
	/** list of all the live cells on the board */
	int[] liveCells;
	/** last captured cells, just used for drawing */
	int[] lastCaps;
	/** how many pieces captured last move */
	int lastCapCount;

	public BugGameXL() {
	}

	@Override
	public BugGameXL deepCopy() {
		return new BugGameXL(this);
	}

	/**
	 * Mutable game state is cloned, while the lookup tables built by init are shared because
	 * nothing writes to them afterwards.
	 */
	public BugGameXL(BugGameXL that) {
		super(that);
		this.cellToOwner = that.cellToOwner.clone();
		this.cellToBug = that.cellToBug.clone();
		this.bugs = that.bugs.clone();
		this.bugsToGrow = that.bugsToGrow;
		this.bugsThatCanCapture = that.bugsThatCanCapture;
		this.biggestGroup = that.biggestGroup;
		this.mergingAllowed = that.mergingAllowed;
		// computational only
		this.lastCaps = that.lastCaps.clone();
		this.lastCapCount = that.lastCapCount;
		// Never changes
		this.valid = that.valid;
		this.shifts = that.shifts;
		this.masks = that.masks;
		this.liveCells = that.liveCells;
		this.identity = that.identity;
		this.ops = that.ops;
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);

		int numCells = topology.cellCount();

		// Only two symmetry tables exist: fewer than 49 cells selects the _3 set, and exactly 49
		// selects the _4 set.
		if (numCells > 49)
			throw new UnsupportedOperationException("Only hexhex3 and hexhex4 board supported here!");

		ops = numCells < 49 ? BugConstants.OPS_3 : BugConstants.OPS_4;
		identity = numCells < 49 ? BugConstants.IDENTITY_3 : BugConstants.IDENTITY_4;

		int count = 0;

		liveCells = new int[numCells];
		lastCaps = new int[numCells];
		lastCapCount = 0;
		for (int cell : topology.liveCells()) {
			liveCells[count++] = cell;
			valid |= 1L << cell;
		}
		// liveCells is filled and then trimmed to the real count, and valid gets one bit per live
		// cell.
		liveCells = Arrays.copyOf(liveCells, count);

		cellToOwner = new int[numCells];
		cellToBug = new int[numCells];
		// One bug slot per live cell is enough, since every live bug holds at least one distinct
		// stone; -1 in cellToBug marks an empty cell.
		bugs = new long[count];
		bugsToGrow = 0;
		// Starting at 1 means a placement next to an own stone would make a group of 2 and is
		// refused, so every bug stays a single stone until a grow move enlarges one.
		biggestGroup = 1;
		Arrays.fill(cellToBug, -1);

		int ROWS = topology.dimensions()[1];
		int COLS = topology.dimensions()[0];
		mergingAllowed = JSONUtilities.findBoolean(json, "mergingAllowed", true);

		// Each masks[d] clears the edge cells that a shift in direction d would carry off the
		// grid, so their bits don't wrap to the opposite edge. For example, masks[2] removes bits
		// COLS-1, 2*COLS-1 and so on before a left shift by 1.
		masks = new long[6];
		long mnw = 0;
		for (int r = 0; r < ROWS; r++)
			mnw |= 1L << (r * COLS);
		for (int c = 0; c < COLS; c++)
			mnw |= 1L << (c + (ROWS - 1) * COLS);
		masks[0] = ~mnw;

		long mn = 0;
		for (int c = 0; c < COLS; c++)
			mn |= 1L << (c + (ROWS - 1) * COLS);
		masks[1] = ~mn;

		long me = 0;
		for (int r = 0; r < ROWS; r++)
			me |= 1L << ((r + 1) * COLS - 1);
		masks[2] = ~me;

		long mse = 0;
		for (int r = 0; r < ROWS; r++)
			mse |= 1L << ((r + 1) * COLS - 1);
		for (int c = 0; c < COLS; c++)
			mse |= 1L << c;
		masks[3] = ~mse;

		long ms = 0;
		for (int c = 0; c < COLS; c++)
			ms |= 1L << c;
		masks[4] = ~ms;

		long mw = 0;
		for (int r = 0; r < ROWS; r++)
			mw |= 1L << (r * COLS);
		masks[5] = ~mw;

		// Directions d and d+3 have opposite shifts, so they form the three opposite pairs of hex
		// neighbours.
		shifts = new int[] {
				ROWS - 1,
				ROWS,
				1,
				-ROWS + 1,
				-ROWS,
				-1
		};
	}

	long shift(int dir, long layer) {
		// The mask is applied before shifting, and negative amounts use an unsigned right shift so
		// that bit 63 is not smeared.
		return (shifts[dir] > 0) ? (layer & masks[dir]) << shifts[dir] : (layer & masks[dir]) >>> -shifts[dir];
	}

	@Override
	public List<ActionInstance> generateActions() {
		// The list is cached and reused until it is cleared, for example by nullMove.
		if (!actions.isEmpty())
			return actions;

		// group needs to grow
		if (bugsToGrow != 0) {

			// Grow phase: the growing bugs are combined, and their six-way neighbourhood, minus
			// the bugs themselves and off-board cells, gives the candidate cells.
			long grows = 0;
			for (int bugId = 0; bugId < bugs.length; bugId++) {
				if (groupCanGrow(bugId))
					grows |= bugs[bugId];
			}

			long newCells = shift(0, grows) | shift(1, grows) |
					shift(2, grows) | shift(3, grows) |
					shift(4, grows) | shift(5, grows);

			newCells &= ~grows;
			newCells &= valid;

			for (int cell : liveCells) {
				if (cellToOwner[cell] == 0 && isSet(newCells, cell)) {
					if (isLegalForGrow(cell)) {
						actions.add(new Add(cell));
					}
				}
			}

			// This branch adds no ForcedPass, so the list it returns may be empty.
			return actions;
		}

		// move is to capture a bug
		if (bugsThatCanCapture != 0) {

			// This branch is reached only when two or more bugs qualified, because applyAction
			// eats immediately when there is only one.
			for (int bugId = 0; bugId < bugs.length; bugId++) {
				if (isSet(bugsThatCanCapture, bugId)) {
					// generate a capture move!
					actions.add(new CaptureBug(bugId));
				}
			}

			return actions;
		}

		// standard placement move
		for (int cell : liveCells) {
			if (cellToOwner[cell] == 0 && isLegalForPlacement(cell)) {
				actions.add(new Add(cell));
			}
		}
		// With no legal placement the only action is ForcedPass, and applyAction records the
		// passer as winner.
		if (actions.isEmpty())
			actions.add(new ForcedPass());

		return actions;
	}

	private boolean isLegalForPlacement(int cell) {

		// The new stone, joined with every adjacent own bug, must not exceed biggestGroup. With
		// biggestGroup 3, a cell next to a 2-stone bug and a 1-stone bug gives 4 and is refused.
		if (mergingAllowed) {
			long plane = 1L << cell;
			for (int ncell : topology.neighbours()[cell]) {
				if (cellToOwner[ncell] == mover) {
					plane |= bugs[cellToBug[ncell]];
				}
			}
			if (Long.bitCount(plane) > biggestGroup)
				return false;
			else
				return true;
		}

		// count goes up whenever a neighbour's bug id differs from the previous own neighbour's
		// id, so it reaches 2 exactly when two different bugs are adjacent and the stone would
		// merge them.
		int count = 0;
		long plane = 1L << cell;
		int last = -1;
		for (int ncell : topology.neighbours()[cell]) {
			if (cellToOwner[ncell] == mover) {
				plane |= bugs[cellToBug[ncell]];
				if (last != cellToBug[ncell])
					count++;
				last = cellToBug[ncell];
			}
		}
		if (count >= 2 || Long.bitCount(plane) > biggestGroup)
			return false;
		return true;
	}

	private boolean groupCanGrow(int groupIdx) {
		return isSet(this.bugsToGrow, groupIdx);
	}

	private boolean isLegalForGrow(int cell) {
		for (int ncell : topology.neighbours()[cell]) {
			// if next to another group of the mover, that group must be able
			// to grow. A stone which touches multiple (fully growable) groups
			// is allowed.
			if (cellToOwner[ncell] == mover && !groupCanGrow(cellToBug[ncell])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void applyAction(ActionInstance ai) {

		// Reset so that drawing shows only the captures made by this action.
		lastCapCount = 0;

		// play a stone or (sometimes grow an existing group)
		if (!ai.isPass()) {

			if (ai.idx() == CaptureBug.IDX) {
				// The chosen bug eats every adjacent opponent bug of its own shape, not just one,
				// and then becomes the only bug allowed to grow.
				int bugId = ((CaptureBug) ai).bugId;
				long b = bugs[bugId];
				bugsThatCanCapture = 0;

				// capture stones adjacent to this bug
				long possVictims = (shift(0, b) | shift(1, b) | shift(2, b) |
						shift(3, b) | shift(4, b) | shift(5, b)) & ~b;

				bugsToGrow = 1L << bugId;

				for (int cell : liveCells) {
					if (cellToOwner[cell] == (mover ^ 3) && isSet(possVictims, cell)
							&& canCapture(b, bugs[cellToBug[cell]])) {
						capture(cellToBug[cell]);
					}
				}

			} else {

				int to = ai.toCell(this);
				// applyAddOrGrow also merges any own bugs the stone touches and returns the
				// resulting group mask.
				long aggregate = applyAddOrGrow(to);

				// Placements are capped at biggestGroup, so only grow moves can raise it.
				biggestGroup = Math.max(biggestGroup, Long.bitCount(aggregate));

				bugsToGrow = 0;
				bugsThatCanCapture = 0;

				// capture
				long bugsVisited = 0;
				// The loop runs over cells, but bugsVisited makes sure each opponent bug is tested
				// once.
				for (int victimCell : liveCells) {
					if (cellToOwner[victimCell] == (mover ^ 3) && !isSet(bugsVisited, cellToBug[victimCell])) {

						int bugId = cellToBug[victimCell];
						bugsVisited |= 1L << bugId;

						long b = bugs[bugId];
						long possCaptors = (shift(0, b) | shift(1, b) | shift(2, b) |
								shift(3, b) | shift(4, b) | shift(5, b)) & ~b;

						// a captor only counts if it will be allowed to grow after eating
						for (int captorCell : liveCells) {
							// A captor counts only if it touches the victim, has the same shape,
							// and would still have a legal grow cell once the victim's cells are
							// freed.
							if (isSet(possCaptors, captorCell) && cellToOwner[captorCell] == mover &&
									canCapture(bugs[cellToBug[captorCell]], b)
									&& canGrowAfterEating(b, cellToBug[captorCell])) {
								bugsThatCanCapture |= 1L << cellToBug[captorCell];
							}
						}
					}
				}

				// lowestOneBit equals the whole mask exactly when exactly one bug can eat.
				if (bugsThatCanCapture != 0 && Long.lowestOneBit(bugsThatCanCapture) == bugsThatCanCapture) {
					// we're forced to capture!
					int bugId = Long.numberOfTrailingZeros(bugsThatCanCapture);
					long b = bugs[bugId];
					bugsToGrow = bugsThatCanCapture;
					bugsThatCanCapture = 0;

					// capture stones adjacent to this bug
					long possVictims = (shift(0, b) | shift(1, b) | shift(2, b) |
							shift(3, b) | shift(4, b) | shift(5, b)) & ~b;

					bugsToGrow = 1L << bugId;

					for (int cell : liveCells) {
						if (cellToOwner[cell] == (mover ^ 3) && isSet(possVictims, cell)
								&& canCapture(b, bugs[cellToBug[cell]])) {
							capture(cellToBug[cell]);
						}
					}
				}
			}
		} else {
			// pass (for when we're not allowed to move otherwise)
			winner = mover;
			advancePlayer();
		}

		// While an eat choice or a grow is pending, the same player stays to move.
		if (bugsToGrow == 0 && bugsThatCanCapture == 0) {
			advancePlayer();
		}
	}

	/**
	 * count counts adjacent own stones, not bugs, so two neighbours from the same bug reach the
	 * default branch, which then leaves that bug unchanged apart from adding the stone.
	 */
	long applyAddOrGrow(int to) {
		cellToOwner[to] = mover;
		int lowest = Integer.MAX_VALUE;
		int count = 0;
		long aggregate = 1L << to;
		long allTouched = 0;

		for (int ncell : topology.neighbours()[to]) {
			if (cellToOwner[ncell] == mover) {
				lowest = Math.min(lowest, cellToBug[ncell]);
				aggregate |= bugs[cellToBug[ncell]];
				allTouched |= 1L << cellToBug[ncell];
				count++;
			}
		}

		switch (count) {
			case 0:
				// Before this stone there are at most liveCells-1 stones and so at most that many
				// bugs, which guarantees a zero slot.
				int bugIdx = 0;
				while (bugs[bugIdx] != 0)
					bugIdx++;
				bugs[bugIdx] = aggregate;
				cellToBug[to] = bugIdx;
				break;
			case 1:
				bugs[lowest] = aggregate;
				cellToBug[to] = lowest;
				break;
			default:
				bugs[lowest] = aggregate;
				cellToBug[to] = lowest;
				for (int g = 0; g < bugs.length; g++) {
					if (g != lowest && (allTouched & (1L << g)) != 0) {
						bugs[g] = 0;
					}
				}
				// Empty cells hold -1, and Java masks shift counts to 6 bits, so 1L << -1 is bit
				// 63. No bug id reaches 63 (at most 48), so empty cells are never relabelled.
				for (int cell = 0; cell < cellToBug.length; cell++) {
					if ((allTouched & (1L << cellToBug[cell])) != 0) {
						cellToBug[cell] = lowest;
					}
				}
		}

		return aggregate;
	}

	static boolean isSet(long value, int bit) {
		if (0 != (value & (1L << bit)))
			return true;
		else
			return false;
	}

	/**
	 * Returns true if the bug would have at least one empty neighbouring cell once the deaths
	 * cells are removed, excluding any cell that lies in or beside another own bug, the same rule
	 * isLegalForGrow applies.
	 */
	private boolean canGrowAfterEating(long deaths, int bugId) {

		long plane = bugs[bugId];
		long newCells = (shift(0, plane) | shift(1, plane) | shift(2, plane) |
				shift(3, plane) | shift(4, plane) | shift(5, plane)) & ~plane & valid;
		long friends = 0;
		long all = 0;
		for (int c : liveCells) {
			if (cellToOwner[c] == mover && cellToBug[c] != bugId) {
				friends |= bugs[cellToBug[c]];
			}
			// The owner test is needed because empty cells have bug index -1.
			if (cellToOwner[c] != 0)
				all |= bugs[cellToBug[c]];
		}

		// remove dying bugs
		all &= ~deaths;
		// get all open spaces
		long empty = (~all) & valid;

		newCells &= empty;
		// newCells now holds all possible grows

		// now remove grows illegal due to 2nd placement rule
		friends |= (shift(0, friends) | shift(1, friends) | shift(2, friends) |
				shift(3, friends) | shift(4, friends) | shift(5, friends)) & valid;
		// friends is widened by one ring, so grow cells touching another own bug drop out.
		newCells &= ~friends;

		if (newCells != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Bugs of 1 or 2 stones of equal size always match. Larger bugs are compared after removing
	 * translation and applying the symmetry transforms.
	 */
	private boolean canCapture(long aggressor, long victim) {
		int aBits = Long.bitCount(aggressor);
		int bBits = Long.bitCount(victim);
		if (aBits != bBits)
			return false;
		if (aBits < 3)
			return true;
		// Shifting down by the trailing zeros removes translation: {5,6,12} becomes {0,1,7}.
		long fixedAgg = aggressor >>> Long.numberOfTrailingZeros(aggressor);
		long deranged = victim;
		// Each op maps cell identity[j] to op[j], and it is applied to the previous result, so the
		// i-th comparison tests the victim after i+1 successive transforms.
		for (int[] op : ops) {
			long temp = 0;
			for (int j = 0; j < identity.length; j++) {
				if (0 != (deranged & (1L << identity[j]))) {
					temp |= 1L << op[j];
				}
			}
			deranged = temp;
			temp >>>= Long.numberOfTrailingZeros(temp);
			if (temp == fixedAgg) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The freed cells are logged in lastCaps, which has numCells slots and so cannot overflow.
	 */
	private void capture(int bugId) {
		bugs[bugId] = 0;
		for (int bcell : liveCells) {
			if (cellToBug[bcell] == bugId) {
				cellToOwner[bcell] = 0;
				cellToBug[bcell] = -1;
				lastCaps[lastCapCount++] = bcell;
			}
		}
	}

	@Override
	public List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		skins.add(new XSkin());
		return skins;
	}

	@Override
	public List<DrawableItem> drawables(Object resolver) {

		List<DrawableItem> results = super.drawables(resolver);

		int numCells = topology.cellCount();
		for (int cell = 0; cell < numCells; cell++) {
			int owner = cellToOwner[cell];

			if (owner == 0)
				continue;

			String key = GoStoneSkin.key(owner);

			// While an eat choice or a grow is pending, stones of bugs outside that mask are drawn
			// with the key plus "x".
			if (bugsThatCanCapture != 0) {
				if (isSet(bugsThatCanCapture, cellToBug[cell])) {
					results.add(new DrawableItem(cell, key));
				} else {
					results.add(new DrawableItem(cell, key + "x"));
				}
			} else if (bugsToGrow != 0) {
				if (isSet(bugsToGrow, cellToBug[cell])) {
					results.add(new DrawableItem(cell, key));
				} else {
					results.add(new DrawableItem(cell, key + "x"));
				}
			} else {
				results.add(new DrawableItem(cell, key));
			}
		}

		// Cells emptied by the last action are marked with the XSkin key.
		for (int i = 0; i < lastCapCount; i++) {
			results.add(new DrawableItem(lastCaps[i], XSkin.key()));
		}

		return results;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		// Index 0 ends up counting the empty live cells.
		int[] count = new int[numPlayers + 1];

		for (int cell : topology.liveCells()) {
			int owner = cellToOwner[cell];
			count[owner]++;
		}

		return count;
	}

	@Override
	public String stateDescription() {
		if (winner != 0)
			return super.stateDescription();

		if (bugsThatCanCapture != 0)
			return getOwnerName() + " to eat";

		if (bugsToGrow != 0)
			return getOwnerName() + " to grow";

		return getOwnerName() + " to place";
	}

	@Override
	public void nullMove() {

		// Clears any pending eat or grow so the next player begins with placement, and drops the
		// cached actions.
		bugsToGrow = 0;
		bugsThatCanCapture = 0;

		advancePlayer();

		histCount++;
		actions.clear();
		actionHashes = null;
	}

	// ----------
	// SYMMETRIES
	// ----------

	int[][] ops;
	int[] identity;

}
