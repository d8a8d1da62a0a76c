/*
 * Game state for a two- to four-player game of ring stacks and balls. Each turn has a ring phase,
 * in which the player adds a ring or moves the top ring of a stack they own. A ball phase follows,
 * in which the player steps onto their own stack or jumps along a line of balls. After a jump, a
 * displace phase moves each jumped ball that rests on someone else's ring, one at a time.
 * generateActions lists the moves for the current turnType, and applyAction updates the state and
 * XORs the matching hash keys out and back in. Copies share the goals, home and hash tables.
 */
package game.yamamoto.mitsudomoe;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.Controller;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

public final class MitsudomoeGame extends BaseGame {

	private static final int MAX_STACK = 100;

	private static final int TT_RING = 0;
	private static final int TT_BALL = 1;
	private static final int TT_DISPLACE = 2;

	private int[] height; // ring stack height at cell
	private long[] stack; // cell->player 2-bits (bottom is low-bit)
	private int[][] balls; // [player][idx] -> cell
	/**
	 * Every player starts with 5 and loses one with each added ring; the value also indexes
	 * offHashes.
	 */
	private int[] off; // ring pieces yet to be deployed

	private BitSet[] home; // [player] -> home cells
	/**
	 * A player's goals are the starting cells of the opposing player, and a player wins once every
	 * one of their balls stands on one.
	 */
	private BitSet[] goals;

	private int turnType; // TT_*: 0=ring, 1=ball, 2=capture-displace

	/**
	 * Cells of jumped balls still to be moved, with the next one first.
	 */
	private int[] displacements;
	/**
	 * Jumped-over cells, which a displaced ball may not move to.
	 */
	private BitSet forbidden;

	private String reason;

	/** state hashes */
	private long[][][] stackHashes; // [height][owner][cell]
	private long[][] ballHashes; // [player][cell]
	private long[][] offHashes; // [player][13]
	private long[] ttHashes; // [tt]

	public MitsudomoeGame() {
		super();
	}

	@Override
	public final MitsudomoeGame deepCopy() {
		return new MitsudomoeGame(this);
	}

	/**
	 * height, stack, balls and off are copied, and the remaining fields are shared. Sharing
	 * displacements and forbidden is harmless because applyAction gives them new arrays and new
	 * BitSets and never changes the old ones in place.
	 */
	public MitsudomoeGame(final MitsudomoeGame that) {
		super(that);
		this.height = that.height.clone();
		this.stack = that.stack.clone();
		this.turnType = that.turnType;

		this.balls = new int[numPlayers + 1][];
		for (int p = 1; p <= numPlayers; ++p) {
			this.balls[p] = that.balls[p].clone();
		}

		this.off = that.off.clone();
		this.goals = that.goals;
		this.home = that.home;
		this.reason = that.reason;
		this.forbidden = that.forbidden;
		this.displacements = that.displacements;

		this.stackHashes = that.stackHashes;
		this.ballHashes = that.ballHashes;
		this.offHashes = that.offHashes;
		this.ttHashes = that.ttHashes;
	}

	/**
	 * Three ball cells per player, which also become that player's home cells and the opponent's
	 * goals.
	 */
	private static final int[] P1_START = { 0, 1, 5 };
	private static final int[] P2_START = { 24, 23, 19 };
	private static final int[] P3_START = { 20, 21, 15 };
	private static final int[] P4_START = { 3, 4, 9 };

	@Override
	public final void init(final Object resolver, final Object json) throws FactoryException {
		super.init(resolver, json);

		this.height = new int[topology.cellCount()];
		this.stack = new long[topology.cellCount()];

		this.home = new BitSet[numPlayers + 1];
		this.goals = new BitSet[numPlayers + 1];
		for (int p = 1; p <= numPlayers; ++p) {
			home[p] = new BitSet(topology.cellCount());
			goals[p] = new BitSet(topology.cellCount());
		}

		this.balls = new int[numPlayers + 1][];
		this.balls[1] = P1_START.clone();
		this.balls[2] = P2_START.clone();
		if (numPlayers >= 3)
			this.balls[3] = P3_START.clone();
		if (numPlayers >= 4)
			this.balls[4] = P4_START.clone();

		for (int p = 1; p <= numPlayers; ++p) {
			for (final int cell : balls[p]) {
				// Each starting ball sits on a ring of its own colour, so the start cells begin at
				// height 1. ballHashes must already be filled when this runs.
				hash ^= ballHashes[p][cell];
				addToStack(p, cell);
				home[p].set(cell);
			}
		}

		// Players 1 and 2 aim for each other's start cells, as do players 3 and 4.
		setGoals(1, P2_START);
		setGoals(2, P1_START);

		if (numPlayers >= 3)
			setGoals(3, P4_START);
		if (numPlayers >= 4)
			setGoals(4, P3_START);

		this.off = new int[numPlayers + 1];
		Arrays.fill(off, 5);
	}

	private final void setGoals(final int who, final int[] cells) {
		for (final int cell : cells) {
			goals[who].set(cell);
		}
	}

	/**
	 * The old level hashes are XORed out before the push and the new ones XORed in after it. For
	 * example, height 1 with stack 0b01 (player 2) plus player 1 leaves the bits as 0b0001 with
	 * height 2.
	 */
	private final void addToStack(final int p, final int cell) {
		dohash(cell);
		stack[cell] |= (long) (p - 1) << 2 * height[cell];
		++height[cell];
		dohash(cell);
	}

	/** 0 if no stack */
	private final int stackOwner(final int cell) {
		if (height[cell] == 0)
			return 0;
		// popStack clears the bits above the top slice, so the shift leaves only the top owner;
		// stack 0b0100 at height 2 gives 1 + 1 = 2.
		return (int) (1 + (stack[cell] >>> 2 * (height[cell] - 1)));
	}

	private final int popStack(final int cell) {
		final int owner = stackOwner(cell);
		if (owner == 0)
			return 0;
		// The mask keeps the low 2*(height-1) bits, so height 2 gives mask 0b11 and removes the
		// top slice.
		final long mask = (1L << 2 * height[cell] - 2) - 1;
		dohash(cell);
		stack[cell] = stack[cell] & mask;
		--height[cell];
		dohash(cell);
		return owner;
	}

	@Override
	public final List<ActionInstance> generateActions() {
		// Actions are built once per state and cached in actions.
		if (!actions.isEmpty())
			return actions;

		final BitSet ballLocations = new BitSet(topology.cellCount());
		for (int who = 1; who <= numPlayers; ++who) {
			for (final int cell : balls[who]) {
				ballLocations.set(cell);
			}
		}

		switch (turnType) {
		case TT_RING: {
			// Add
			if (off[mover] > 0) {
				for (final int cell : topology.liveCells()) {
					if (!ballLocations.get(cell)) {
						actions.add(new AddRing(cell));
					}
				}
			}
			// Move
			for (final int from : topology.liveCells()) {
				if (ballLocations.get(from))
					continue;
				if (stackOwner(from) != mover)
					continue;
				for (final int to : topology.liveCells()) {
					if (from == to)
						continue;
					if (!ballLocations.get(to)) {
						actions.add(new MoveRing(from, to));
					}
				}
			}
			break;
		}
		case TT_BALL: {
			// Counts the ball-free cells under the owner of their top ring, with index 0 counting
			// empty cells; these are where displaced balls can go.
			final int[] emptyRingCounts = new int[numPlayers + 1];
			for (final int cell : topology.liveCells()) {
				if (!ballLocations.get(cell)) {
					emptyRingCounts[stackOwner(cell)]++;
				}
			}
			for (final int from : balls[mover]) {
				// Balls already on a goal cell stay where they are.
				if (goals[mover].get(from))
					continue;
				for (final int[] ray : topology.radials()[from]) {
					if (ray.length == 0)
						continue;
					// Move
					if (!ballLocations.get(ray[0])) {
						if (stackOwner(ray[0]) == mover) {
							actions.add(new MoveBall(from, ray[0]));
						}
					}
					// Jump
					int ridx = 0;
					while (ridx < ray.length && ballLocations.get(ray[ridx])) {
						++ridx;
					}
					if (ridx < ray.length && ridx > 0) {
						if (stackOwner(ray[ridx]) == mover) {
							if (canRelocate(emptyRingCounts, ray, ridx)) {
								actions.add(new Jump(from, ray, ridx));
							}
						}
					}
				}
			}
			break;
		}
		case TT_DISPLACE: {
			final int who = stackOwner(displacements[0]);
			for (final int to : topology.liveCells()) {
				if (!ballLocations.get(to) && !forbidden.get(to)) {
					if (who == stackOwner(to)) {
						actions.add(new DisplaceBall(displacements[0], to));
					}
				}
			}
			break;
		}
		}
		if (actions.isEmpty())
			actions.add(new ForcedPass());
		return actions;
	}

	/**
	 * A jump is allowed only if every jumped ball on another player's ring can be moved. It fails
	 * if that ball sits on a goal cell of the ring's owner, or if one owner has more such balls
	 * than ball-free stacks. For example, two balls on player 2 rings with one free player 2 stack
	 * fails at the second ball.
	 */
	private boolean canRelocate(final int[] emptyRingCounts, final int[] ray, final int jlength) {
		final int[] counts = new int[numPlayers + 1];
		for (int ridx = 0; ridx < jlength; ++ridx) {
			final int cell = ray[ridx];
			final int who = stackOwner(cell);
			if (who != mover) {
				if (goals[who].get(cell))
					return false;
				if (++counts[who] > emptyRingCounts[who])
					return false;
			}
		}
		return true;
	}

	@Override
	public final void applyAction(final ActionInstance ai) {
		if (ai.isPass()) {
			// A forced pass ends the game, and the other of players 1 and 2 wins.
			winner = mover ^ 3;
			hash ^= chashes[winner];
			reason = " (Stalemate)";
			advancePlayer();
			turnType = TT_RING;
			return;
		}
		// The mover and phase keys are removed here and added back at the end, so the hash matches
		// whoever moves next and in which phase.
		hash ^= phashes[mover]; // common
		hash ^= ttHashes[turnType]; // common

		final int from = ai.fromCell(this);
		final int to = ai.toCell(this);
		switch (turnType) {
		case TT_RING: {
			if (ai.idx() == Add.IDX) { // AddRing
				// The key for the old ring count is swapped for the key for the new count.
				hash ^= offHashes[mover][off[mover]];
				--off[mover];
				hash ^= offHashes[mover][off[mover]];
				addToStack(mover, to);
			} else { // MoveRing
				popStack(from);
				addToStack(mover, to);
			}
			// The same player moves a ball next.
			turnType = TT_BALL;
			break;
		}
		case TT_BALL: {
			final int idx = ballIndex(mover, from);
			if (ai.idx() == Translate.IDX) { // MoveBall
				hash ^= ballHashes[mover][from];
				balls[mover][idx] = to;
				hash ^= ballHashes[mover][to];
				advp();
				break;
			}
			hash ^= ballHashes[mover][from];
			balls[mover][idx] = to;
			hash ^= ballHashes[mover][to];

			// Jump
			final int ridx = ((Jump) ai).ridx;
			final int[] ray = ((Jump) ai).ray;
			forbidden = new BitSet(topology.cellCount());
			displacements = new int[ridx];
			int count = 0;
			for (int r = 0; r < ridx; ++r) {
				// Only balls on rings not owned by the mover must be displaced; each one marks its
				// cell as forbidden and toggles a pending key in the hash.
				if (stackOwner(ray[r]) != mover) {
					displacements[count++] = ray[r];
					hash ^= hashes[0][ray[r]]; // common
					forbidden.set(ray[r]);
				}
			}
			displacements = Arrays.copyOf(displacements, count);
			if (count > 0) {
				turnType = TT_DISPLACE;
				break;
			}
			advp();
			break;
		}
		case TT_DISPLACE: { // DisplaceBall
			final int who = stackOwner(from);
			final int idx = ballIndex(who, from);
			hash ^= ballHashes[who][from];
			balls[who][idx] = to;
			hash ^= ballHashes[who][to];
			// Clears the pending key that the jump set for this cell.
			hash ^= hashes[0][from];
			// The last displacement ends the turn; otherwise the head is dropped and the same
			// player displaces the next ball.
			if (displacements.length == 1) {
				displacements = null;
				advp();
				break;
			}
			displacements = Arrays.copyOfRange(displacements, 1, displacements.length);
			break;
		}
		}
		hash ^= ttHashes[turnType]; // common
		hash ^= phashes[mover]; // common
	}

	private final void advp() {
		// checkWinner reads mover, so it has to run before advancePlayer.
		checkWinner();
		advancePlayer();
		turnType = TT_RING;
	}

	private final void checkWinner() {
		// A goal win needs every ball of the mover on a goal cell.
		boolean isGoal = true; // empty balls->true
		for (final int cell : balls[mover]) {
			isGoal &= goals[mover].get(cell);
		}
		if (isGoal) {
			winner = mover;
			reason = " (Goal)";
			hash ^= chashes[winner];
			return;
		}

		final BitSet ballLocations = new BitSet(topology.cellCount());
		for (int who = 1; who <= numPlayers; ++who) {
			for (final int cell : balls[who]) {
				ballLocations.set(cell);
			}
		}
		boolean isHomeFull = true;
		for (int cell = home[mover].nextSetBit(0); cell >= 0; cell = home[mover].nextSetBit(cell + 1)) {
			isHomeFull &= ballLocations.get(cell);
		}
		// If every home cell holds a ball of any colour, the mover loses to the other of players 1
		// and 2.
		if (isHomeFull) {
			winner = mover ^ 3;
			reason = " (Home full)";
			hash ^= chashes[winner];
			return;
		}
	}

	private final int ballIndex(final int who, final int cell) {
		for (int idx = 0; idx < balls[who].length; ++idx) {
			if (balls[who][idx] == cell)
				return idx;
		}
		// Returns -1 when the player has no ball on that cell.
		return -1;
	}

	private void dohash(final int cell) {
		// Called before and after each stack change, so the old contribution is removed and the
		// new one added.
		for (int h = 0; h < height[cell]; ++h) {
			// each level occupies two bits of the stack
			final int sliceOwner = (int) (stack[cell] >> 2 * h & 1);
			hash ^= stackHashes[h][sliceOwner][cell];
		}
	}

	@Override
	public final List<Skin> skins() {
		final List<Skin> skins = super.skins();
		skins.add(new StackPiece());
		return skins;
	}

	@Override
	public final String stateDescription() {
		if (isTerminal()) {
			return super.stateDescription() + reason;
		}

		// Only players 1 and 2 are listed, as White and Black.
		final String rCounts = "\nWhite: " + off[1] + " rings" + "\nBlack: " + off[2] + " rings";
		switch (turnType) {
		case TT_RING:
			return getOwnerName() + (off[mover] > 0 ? " to add or move a ring" : " to move a ring") + rCounts;
		case TT_BALL:
			return getOwnerName() + " to move a ball" + rCounts;
		case TT_DISPLACE:
			return getOwnerName() + " to displace the jumped ball at "
					+ topology.cellToDescription(displacements[0]) + rCounts;
		default:
			return super.stateDescription();
		}
	}

	@Override
	public final List<DrawableItem> drawables(final Object resolver) {
		final List<DrawableItem> drawables = super.drawables(resolver);
		final Drawer drawer = (Drawer) resolver;
		final BitSet ballLocations = new BitSet(topology.cellCount());
		for (int who = 1; who <= numPlayers; ++who) {
			for (final int cell : balls[who]) {
				ballLocations.set(cell);
			}
		}
		for (final int cell : topology.liveCells()) {
			// Each non-empty stack is rendered with its ball flag and then listed under the same
			// key.
			if (height[cell] > 0) {
				StackPiece.render(drawer, stack[cell], height[cell], ballLocations.get(cell));
				drawables.add(
						new DrawableItem(cell, StackPiece.key(stack[cell], height[cell], ballLocations.get(cell))));
			}
		}
		return drawables;
	}

	@Override
	public Drawer getDrawer(final int width, final int ht, final EnumSet<DisplayFlag> flags) {
		return new GameDrawer(this, width, ht, flags);
	}

	@Override
	public Controller getController(final int width, final int ht) {
		return new StrictController(this, width, ht);
	}

	@Override
	public final void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
		// The generator is seeded from the class, so the same tables come out every run. The
		// tables cover 101 stack heights, 2 slice owners, ring counts 0 to 12 and 4 turn types.
		final Random r = HashGenerator.classRng(this.getClass());
		hashes = HashGenerator.hashArray2D(r, 1, boardDim); // common-piece
		phashes = HashGenerator.hashArray1D(r, playerDim); // common-player
		chashes = HashGenerator.hashArray1D(r, playerDim + 2); // common-end
		// [height][owner][cell]
		this.stackHashes = HashGenerator.hashArray3D(r, 101, 2, boardDim);
		this.ballHashes = HashGenerator.hashArray2D(r, playerDim, boardDim);
		this.offHashes = HashGenerator.hashArray2D(r, playerDim, 13);
		this.ttHashes = HashGenerator.hashArray1D(r, 4);
	}

	@Override
	public int[] getOwnedPieceCounts() {
		final int[] counts = new int[numPlayers + 1];
		for (int who = 1; who <= numPlayers; ++who)
			counts[who] = 8 - off[who];
		return counts;
	}

	@Override
	public void nullMove() {
		defaultNullMove();
	}
}
