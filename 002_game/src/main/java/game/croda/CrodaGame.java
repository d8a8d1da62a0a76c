/*
 * Plays a draughts-like game on an 8x8 board, keeping each side's pieces and the kings as 64-bit
 * masks with one bit per cell id. generateActions builds the moves for the side to move. It
 * expands every capture sequence recursively and keeps only the longest; only when there is no
 * capture does it offer king slides and one-cell man steps, and a forced pass if nothing else
 * exists. applyAction moves the piece, promotes it on the goal row and removes captured pieces,
 * with add and remove keeping the XOR hash in step. It then passes the turn and checks for a win
 * or a king-versus-king draw.
 */
package game.croda;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import world.piece.skin.DraughtsManSkin;

/**
 * This game is basically draughts.
 */
public class CrodaGame extends BaseGame {
	/**
	 * Sizes the scratch arrays for capture sequences, which need one slot per captured piece.
	 */
	private static final int PIECES_PER_SIDE = 24;
	/**
	 * Direction indices into topology.radials() that men step along, indexed by mover; players 1
	 * and 2 use different sets, and row 0 is empty because 0 is no player.
	 */
	private static final int[][] STEP_DIRNS = { {}, { 0, 1, 2 }, { 4, 5, 6 } };
	/**
	 * Promotion masks by player: player 1 is crowned on cells 56-63 and player 2 on cells 0-7,
	 * which relies on the 8x8 size checked in init.
	 */
	private static final long[] GOALS = { 0, 0xFFL << 56, 0xFFL << 0 };
	/**
	 * Direction indices used for every capture and for king slides, so men may capture along
	 * directions they cannot step along.
	 */
	private static final int[] JUMP_DIRNS = { 1, 3, 5, 7 };

	// ========= State that is copied during copy()
	/**
	 * One bitboard of occupied cells per player, index 0 is unused.
	 */
	private long[] pieces;
	/**
	 * Cells holding a king of either side; it stays inside pieces[1] | pieces[2] because remove
	 * clears both masks together.
	 */
	private long kings;

	// ========= Working set
	private int longest;

	public CrodaGame() {
	}

	public CrodaGame deepCopy() {
		return new CrodaGame(this);
	}

	/**
	 * Clones pieces because add and remove change that array in place; longest is not copied
	 * because generateActions resets it.
	 */
	public CrodaGame(CrodaGame b) {
		super(b);
		kings = b.kings;
		pieces = b.pieces.clone();
	}

	@Override
	public void init(Object init, Object rules) throws FactoryException {
		super.init(init, rules);
		// One long holds the whole board and GOALS hard-codes rows of eight cells, so any other
		// size is rejected before state is built.
		if (topology.dimensions()[0] != 8 || topology.dimensions()[1] != 8) {
			throw new UnsupportedOperationException(
					"This game is highly optimised, and requires a fixed board size");
		}
		pieces = new long[3];
		kings = 0;
		this.processMglStartSection(rules);
	}

	/**
	 * Sets each named cell in the player's mask; a repeated name does no harm because of the OR,
	 * and no king bit is set, so these pieces start as men.
	 */
	public void setPiecesForOwner(int who, String... cells) {
		for (String coord : cells) {
			int cell = topology.descriptionToCell(coord).cellId;
			pieces[who] |= (1L << cell);
		}
	}

	/**
	 * Returns the cached list while it is non-empty, so it must be cleared after the position
	 * changes, as applyAction does for its draw check.
	 */
	public List<ActionInstance> generateActions() {
		if (actions.isEmpty() == false) {
			return actions;
		}
		// Captures are compulsory, so they are generated first.
		longest = 1;
		generateKingCaptures();
		generateManCaptures();
		if (actions.isEmpty() == false) {
			return actions;
		}
		generateKingSlides();
		generateManMovement();
		// With no move at all the side must pass, and applyAction scores that pass as a loss.
		if (actions.isEmpty()) {
			actions.add(new ForcedPass());
		}
		return actions;
	}

	private final void generateKingCaptures() {
		long active = kings & pieces[mover];
		long jumped = 0L;
		int count = 0;
		int[] captures = new int[PIECES_PER_SIDE];
		int[] landings = new int[PIECES_PER_SIDE];
		while (active != 0L) {
			int cell = Long.numberOfTrailingZeros(active);
			long flag = 1L << cell;
			active &= ~flag;
			recurseKingJumps(cell, cell, 0, 0L, captures, landings);
		}
	}

	// no other movements if can capture, so we expand every jump sequence and
	// keep only the longest ones.
	private void recurseKingJumps(int start, int cell, int count, long jumped,
			int[] captures, int[] landings) {
		// mover ^ 3 maps player 1 to 2 and 2 to 1. The start cell is left out of friend because
		// the king has left it, so a sequence may cross or land on it.
		long enemy = pieces[mover ^ 3];
		long friend = pieces[mover] & ~(1L << start);
		int[][] rays = topology.radials()[cell];
		for (int d : JUMP_DIRNS) {
			int[] ray = rays[d];
			long cflag = 0;
			boolean hasJumped = false;
			// Cells before the first enemy are skipped, that enemy is the capture for this step,
			// and each empty cell beyond it is a landing. Captured pieces stay on the board until
			// the move is applied, so the walk stops at one, at a friend, or at a second enemy.
			for (int r : ray) {
				long rflag = 1L << r;
				boolean isEnemy = (0L != (enemy & rflag));
				boolean alreadyJumped = (0L != (jumped & rflag));
				boolean isFriend = (0L != (friend & rflag));
				if (alreadyJumped || isFriend || (hasJumped && isEnemy)) {
					break;
				}
				if (isEnemy) {
					captures[count] = r;
					cflag = rflag;
					hasJumped = true;
				} else if (hasJumped) {
					landings[count] = r;
					// The deeper search runs first and raises longest, so this shorter prefix is
					// then discarded. If this landing allows one more capture, the 2-capture
					// sequence is kept and this 1-capture one is dropped.
					recurseKingJumps(start, r, count + 1, jumped | cflag,
							captures, landings);
					addLongestOnly(start, count + 1, captures, landings);
				}
			}
		}
	}

	private final void generateManCaptures() {
		long cohorts = (~kings & pieces[mover]);
		long active = cohorts;
		long jumped = 0L;
		int count = 0;
		int[] captures = new int[PIECES_PER_SIDE];
		int[] landings = new int[PIECES_PER_SIDE];
		while (active != 0L) {
			int cell = Long.numberOfTrailingZeros(active);
			long flag = 1L << cell;
			active &= ~flag;
			recurseManJumps(cell, cell, 0, 0L, captures, landings);
		}
	}

	private void recurseManJumps(int start, int cell, int count, long jumped,
			int[] captures, int[] landings) {
		// Both sides' pieces block a landing, except the vacated start cell. Captured pieces stay
		// in this mask, so a man never lands on a cell it has already jumped.
		long occupied = (pieces[1] | pieces[2])
				& ~(1L << start);
		int[][] rays = topology.radials()[cell];
		for (int d : JUMP_DIRNS) {
			int[] ray = rays[d];
			// A man captures the adjacent cell and lands on the next one, so a ray shorter than
			// two cells allows no capture.
			if (ray.length < 2) {
				continue;
			}
			int cap = ray[0];
			int land = ray[1];
			long cflag = 1L << cap;
			long lflag = 1L << land;
			if ((cflag & jumped) != 0L) {
				continue;
			}
			if ((cflag & pieces[mover ^ 3]) != 0 && (lflag & occupied) == 0L) { // a
																				// jump
				captures[count] = cap;
				landings[count] = land;
				recurseManJumps(start, land, count + 1, jumped | cflag,
						captures, landings);
			}
		}
		// Offers the sequence that ends here; at the top level count is 0, and a prefix of any
		// longer sequence found above also falls below longest.
		addLongestOnly(start, count, captures, landings);
	}

	private void addLongestOnly(int from, int count, int[] captures,
			int[] landings) {
		// Keeps only capture sequences of the greatest length. A longer one clears every earlier
		// sequence, king or man, and an equal one joins them. For example, a stored 1-capture king
		// jump is cleared by a 3-capture man sequence, which sets longest to 3.
		if (count < longest) {
			return;
		}
		if (count > longest) {
			actions.clear();
		}
		longest = count;
		// The scratch arrays keep being overwritten, so each action gets its own copy cut to
		// count.
		actions.add(new CrodaJump(from, Arrays.copyOf(captures, count), Arrays
				.copyOf(landings, count)));
	}

	/**
	 * Kings slide over any number of empty cells along each capture direction and stop before the
	 * first occupied cell.
	 */
	private final void generateKingSlides() {
		long occupied = pieces[1] | pieces[2];
		long active = (kings & pieces[mover]);
		while (active != 0L) {
			int cell = Long.numberOfTrailingZeros(active);
			long flag = 1L << cell;
			active &= ~flag;
			int[][] rays = topology.radials()[cell];
			for (int d : JUMP_DIRNS) {
				int[] ray = rays[d];
				for (int r : ray) {
					long rflag = 1L << r;
					if ((occupied & rflag) != 0) {
						break;
					}
					actions.add(new CrodaStep(cell, r));
				}
			}
		}
	}

	private final void generateManMovement() {
		long occupied = pieces[1] | pieces[2];
		long cohorts = (~kings & pieces[mover]);
		long active = cohorts;
		while (active != 0L) {
			int cell = Long.numberOfTrailingZeros(active);
			long flag = 1L << cell;
			active &= ~flag;
			int[][] rays = topology.radials()[cell];
			// A man moves only onto the first cell of each direction, and only if it is empty; the
			// inner loop always ends after that cell.
			for (int d : STEP_DIRNS[mover]) {
				int[] ray = rays[d];
				for (int ridx = 0; ridx < ray.length; ridx++) {
					if ((occupied & (1L << ray[ridx])) != 0) {
						break;
					}
					actions.add(new CrodaStep(cell, ray[ridx]));
					break;
				}
			}
		}
	}

	public void applyAction(ActionInstance ai) {
		boolean isKing;
		switch (ai.idx()) {
		case CrodaStep.IDX: {
			CrodaStep step = (CrodaStep) ai;
			int from = step.from;
			int to = step.to;
			// remove reports whether the piece was a king. A king stays one, and a man is crowned
			// only if it stops on the goal row, so passing that row during a capture does not
			// crown it.
			isKing = remove(mover, from);
			isKing |= ((1L << to) & GOALS[mover]) != 0L;
			add(isKing, to);
			break;
		}
		case CrodaJump.IDX: {
			CrodaJump jump = (CrodaJump) ai;
			int[] captures = jump.captures;
			int[] tos = jump.landings;
			int from = jump.from;
			int to = tos[tos.length - 1];
			isKing = remove(mover, from);
			isKing |= ((1L << to) & GOALS[mover]) != 0L;
			add(isKing, to);
			// Captured pieces are removed only after the piece has landed, each under the
			// opponent's hash row.
			for (int cell : captures) {
				remove(mover ^ 3, cell);
			}
			break;
		}
		case ForcedPass.IDX:
			winner = mover ^ 3;
			break;
		}
		// Taking the opponent's last piece wins for the mover.
		if (pieces[mover ^ 3] == 0L) {
			winner = mover;
		}
		// The side-to-move key is XORed out before advancePlayer and the new mover's key XORed in
		// after, so the hash records whose turn it is.
		hash ^= phashes[mover];
		advancePlayer();
		hash ^= phashes[mover];
		if (winner != 0) {
			return;
		}

		// A lone king against a lone king is a draw unless a capture is available.
		if (pieces[mover] == (pieces[mover] & kings)
				&& pieces[mover ^ 3] == (pieces[mover ^ 3] & kings)
				&& Long.bitCount(pieces[mover]) == 1
				&& Long.bitCount(pieces[mover ^ 3]) == 1) {
			// When each side has one king and nothing else, the game is set to a draw (-1) unless
			// the new mover has a capture. The cache is cleared first so that generateActions
			// builds a fresh list, which then stays cached for that mover.
			winner = -1;
			actions.clear();
			for (ActionInstance a : generateActions()) {
				if (a.idx() == CrodaJump.IDX) {
					winner = 0;
				}
			}
		}
	}

	/**
	 * Row mover + 2 holds the king keys, so hash rows 1 and 2 are men and rows 3 and 4 are kings.
	 */
	private void add(boolean isKing, int to) {
		long flag = 1L << to;
		pieces[mover] |= flag;
		if (isKing) {
			kings |= flag;
		}
		hash ^= hashes[mover + (isKing ? 2 : 0)][to];
	}

	/**
	 * The player is a parameter, so this also removes opponent pieces; it clears any king flag on
	 * the cell and XORs out the matching key.
	 */
	private boolean remove(int mover, int from) {
		long flag = 1L << from;
		boolean isKing = 0L != (flag & kings);
		pieces[mover] &= ~flag;
		kings &= ~flag;
		hash ^= hashes[mover + (isKing ? 2 : 0)][from];
		return isKing;
	}

	public List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new DraughtsManSkin());
		return skins;
	}

	public List<DrawableItem> drawables(Object fullSkin) {
		List<DrawableItem> results = super.drawables(fullSkin);
		for (int cell : topology.liveCells()) {
			long flag = 1L << cell;
			if ((flag & pieces[1]) != 0) {
				boolean isKing = (0L != (flag & kings));
				results.add(new DrawableItem(cell, DraughtsManSkin.key(1,
						isKing)));
			} else if ((flag & pieces[2]) != 0) {
				boolean isKing = (0L != (flag & kings));
				results.add(new DrawableItem(cell, DraughtsManSkin.key(2,
						isKing)));
			}
		}
		return results;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		// Counts each side's pieces on live cells; index 0 stays zero.
		int[] count = new int[numPlayers + 1];
		for (int cell : topology.liveCells()) {
			long flag = 1L << cell;
			if ((flag & pieces[1]) != 0) {
				count[1]++;
			}
			if ((flag & pieces[2]) != 0) {
				count[2]++;
			}
		}
		return count;
	}

	public String stateDescription() {
		return super.stateDescription();
	}

	@Override
	public Drawer getDrawer(int widthInPixels, int heightInPixels,
			EnumSet<DisplayFlag> df) {
		return new CrodaGameDrawer(this, widthInPixels, heightInPixels, df);
	}

	@Override
	public void initHashes(int pieceCount, int cellCount,
			int playerCount) {
		Random r = HashGenerator.classRng(this.getClass());
		// 2 + pieceCount rows leave room for the king rows used by add and remove.
		hashes = HashGenerator.hashArray2D(r, 2 + pieceCount, cellCount);
		phashes = HashGenerator.hashArray1D(r, playerCount);
		chashes = HashGenerator.hashArray1D(r, playerCount + 2);
	}

	/**
	 * Package-private so that step and jump notation can name cells.
	 */
	String cellName(int cell) {
		return topology.cellToDescription(cell);
	}

	@Override
	public void nullMove() {
		defaultNullMove();
	}
}
