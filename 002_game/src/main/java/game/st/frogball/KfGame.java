/*
 * Runs a two-player ball game on a board topology. The first action places the ball. After that,
 * each side either adds a piece from its off-board supply or moves the ball. A throw reflects the
 * ball through one of the mover's pieces, which then goes off board; a kick moves it from an
 * adjacent piece. generateActions builds and caches the legal list with throws and kicks ahead of
 * adds, so recommendedMoveOrder can treat the first moveActionCount entries as ball moves, and
 * applyAction updates board, occupied, offcounts and the incremental hash together. After a throw
 * or kick the same player continues (isContinuation) until a pass, and the mover wins when the
 * ball lands on its goal cell.
 */
package game.st.frogball;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.action.standard.ForcedPass;
import aiai.core.action.standard.VoluntaryPass;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class KfGame extends BaseGame implements MinimaxGame {

	/**
	 * Board value for the ball; 0 marks an empty cell and 1 or 2 a player's piece, matching the
	 * PieceSkin image indices.
	 */
	private static final int BALL_ID = 3;
	private static final int MAX_OFF = 32;	// Just needs to be >= the number of off board pieces a given side could have
	/**
	 * Zobrist-style keys indexed [player][off-board count]; each change of a count XORs out the
	 * old count's key and XORs in the new one.
	 */
	long[][] offhashes;
	/**
	 * One key per cell, XORed in while the piece on that cell is in alreadyKicked and XORed out
	 * again when the continuation ends.
	 */
	long[] kickhashes;
	private boolean multiKick;
	private boolean removeAfterKick;
	private boolean strictAlignment;
	/**
	 * Goal cell per player id, entry 0 unused; the ball reaching GOALS[mover] wins for the mover.
	 */
	int[] GOALS;
	/**
	 * True after a throw or kick, while the same player may keep moving the ball or pass; folded
	 * into the hash through phashes[1].
	 */
	boolean isContinuation;
	int ballPosition;
	int[] board;
	/**
	 * Cells holding pieces, in no fixed order: removals swap in the last entry, so a Kick's index
	 * into this array only holds for the state that generated it.
	 */
	int[] occupied;
	/**
	 * Off-board supply per player id, index 0 unused.
	 */
	int[] offcounts;
	/**
	 * Number of throw and kick actions at the front of the current action list.
	 */
	int moveActionCount;
	/**
	 * Cells of pieces that have kicked during the current continuation.
	 */
	int[] alreadyKicked;
	private int throwWt;
	private int kickWt;
	private int offWt;
	private int centreWt;
	private int ballWt;
	private int pivotWt;
	private int emptyWt;
	
	public KfGame() {
		super();
	}
	
	@Override
	public KfGame deepCopy() { return new KfGame(this); }

	/**
	 * Copies the mutable state arrays so the copy can be changed freely during search; GOALS and
	 * the hash tables are not modified in place after setup, so they are shared.
	 */
	public KfGame(KfGame that) {
		super(that);
		removeAfterKick = that.removeAfterKick;
		strictAlignment = that.strictAlignment;
		multiKick = that.multiKick;
		ballPosition = that.ballPosition;
		isContinuation = that.isContinuation;
		moveActionCount = that.moveActionCount;
		alreadyKicked = that.alreadyKicked.clone();
		board = that.board.clone();
		occupied = that.occupied.clone();
		offcounts = that.offcounts.clone();
		GOALS = that.GOALS;
		offhashes = that.offhashes;		// share the hasharrays
		kickhashes = that.kickhashes;
		throwWt = that.throwWt;
		kickWt = that.kickWt;
		offWt = that.offWt;
		centreWt = that.centreWt;
		ballWt = that.ballWt;
		pivotWt = that.pivotWt;
		emptyWt = that.emptyWt;
	}

	@Override
	public void init(final Object resolver, final Object json) throws FactoryException {
		super.init(resolver, json);
		board = new int[topology.cellCount()];
		occupied = new int[] {};
		// Both players start with the same pieceCount supply (default 12); slot 0 is a placeholder
		// so the array is indexed by player id.
		offcounts = new int[] { -1, JSONUtilities.findInt(json, "pieceCount", 12), JSONUtilities.findInt(json, "pieceCount", 12) };
		alreadyKicked = new int[] {};
		
		// Cell id of player 2's goal, with player 1's goal mirrored from the last cell. Square
		// board, dimension 9: first = 4, so on 81 cells GOALS = {-1, 76, 4}; six-direction board,
		// dimension 9: first = 4 + 2 = 6.
		final int first = (topology.numDirections() == 6) ? topology.dimensions()[0] / 2 + topology.dimensions()[0] / 4 : (topology.dimensions()[0] - 1) / 2;
		GOALS = new int[] { -1, topology.cellCount() - first - 1, first };

		throwWt = JSONUtilities.findInt(json, "throwWt", 1000);
		kickWt = JSONUtilities.findInt(json, "kickWt", 100);
		offWt = JSONUtilities.findInt(json, "offWt", 2000);
		centreWt = JSONUtilities.findInt(json, "centreWt", 1);
		ballWt = JSONUtilities.findInt(json, "ballWt", 1);
		pivotWt = JSONUtilities.findInt(json, "pivotWt", 1);
		emptyWt = JSONUtilities.findInt(json, "emptyWt", 1);
		removeAfterKick = JSONUtilities.findBoolean(json, "removeAfterKick", true);
		strictAlignment = JSONUtilities.findBoolean(json, "strictAlignment", false);
		multiKick = JSONUtilities.findBoolean(json, "multiKick", false);
	}

	@Override
	public List<ActionInstance> generateActions() {
		// The list is reused until it is cleared, as nullMove does.
		if (!actions.isEmpty())
			return actions;

		// The opening action offers every empty non-goal cell; applyAction treats this Add as
		// placing the ball, not a piece.
		if (histCount == 0) {
			for (final int cell : topology.liveCells())
				if (board[cell] == 0 && cell != GOALS[1] && cell != GOALS[2])
					actions.add(new Add(-1, cell));
			return actions;
		}

		final int[] ballCoords = topology.getCell(ballPosition).gridPos;
		for (int kidx = 0; kidx < occupied.length; kidx++) {
			final int cell = occupied[kidx];
			if (board[cell] != mover)
				continue;
			final int dest = canJump(ballCoords, cell);
			if (dest >= 0)
				actions.add(new Throw(-1, ballPosition, dest, cell));
			// Single kick: the piece must touch the ball in direction d, and the ball moves one
			// further step that way onto an empty cell.
			if (!multiKick) {
				for (int d = 0; d < topology.numDirections(); d++)
					if (topology.adjacencies()[cell][d] == ballPosition && topology.adjacencies()[ballPosition][d] >= 0
							&& board[topology.adjacencies()[ballPosition][d]] == 0)
						actions.add(new Kick(-1, ballPosition, topology.adjacencies()[ballPosition][d], kidx));
			} else if (notAlreadyKicked(cell)) {
				// Multi-kick: a piece that has not kicked this continuation and touches the ball
				// may send it to any empty neighbour of that piece other than the ball's own cell.
				boolean ballFound = false;
				for (final int c : topology.neighbours()[cell])
					ballFound |= c == ballPosition;
				if (ballFound)
					for (final int c : topology.neighbours()[cell])
						if (c != ballPosition && board[c] == 0)
							actions.add(new Kick(-1, ballPosition, c, kidx));

			}
		}
		// Taken before adds and passes are appended, giving recommendedMoveOrder the boundary
		// between ball moves and the rest.
		moveActionCount = actions.size();
		// Adds are only offered at the start of a turn and while the supply lasts.
		if (!isContinuation && offcounts[mover] > 0)
			for (final int cell : topology.liveCells())
				if (board[cell] == 0 && cell != GOALS[1] && cell != GOALS[2])
					actions.add(new Add(-1, cell));
		if (isContinuation)
			actions.add(new VoluntaryPass(-1));

		// Keeps the returned list from ever being empty.
		if (actions.isEmpty())
			actions.add(new ForcedPass(-1));
		return actions;
	}

	/**
	 * Takes a cell, not an index into occupied, because alreadyKicked stores cells.
	 */
	private boolean notAlreadyKicked(final int kidx) {
		for (final int c : alreadyKicked)
			if (c == kidx)
				return false;
		return true;
	}
	
	/**
	 * Reflects the ball through the piece at cell and returns the landing cell, or -1 if it is off
	 * the grid, dead or occupied. Example: ball (3,3), piece (4,4) gives (2*4-3, 2*4-3) = (5,5).
	 */
	private int canJump(final int[] ballCoords, final int cell) {
		final int[] coords = topology.getCell(cell).gridPos;
		// With strictAlignment the piece must share a row, column or diagonal with the ball.
		if (strictAlignment) {
			if (ballCoords[0] != coords[0] && ballCoords[1] != coords[1]
					&& Math.abs(ballCoords[0] - coords[0]) != Math.abs(ballCoords[1] - coords[1]))
				return -1;
		}
		final int newX = (coords[0] << 1) - ballCoords[0];
		final int newY = (coords[1] << 1) - ballCoords[1];
		if (newX >= 0 && newX < topology.dimensions()[0] && newY >= 0 && newY < topology.dimensions()[0]) {
			final int newCell = topology.calcCellId(newX, newY);
			if (!topology.deadCells()[newCell] && board[newCell] == 0)
				return newCell;
		}
		return -1;
	}

	@Override
	public void applyAction(final ActionInstance ai) {
		// Opening move: puts the ball on the board with no piece or supply change.
		if (histCount == 0) {
			final int to = ai.toCell(this);
			board[to] = BALL_ID;
			hash ^= hashes[0][to];
			ballPosition = to;
			advancePlayer();
			hash ^= phashes[0];
		} else if (ai.idx() == Add.IDX) {
			final int to = ai.toCell(this);
			board[to] = mover;
			hash ^= hashes[mover][to];
			occupied = Arrays.copyOf(occupied, occupied.length + 1);
			occupied[occupied.length - 1] = to;
			// Swaps the off-board count key: XOR out the key for the old count, then XOR in the
			// key for the new one.
			hash ^= offhashes[mover][offcounts[mover]];
			offcounts[mover]--;
			hash ^= offhashes[mover][offcounts[mover]];
			advancePlayer();
			hash ^= phashes[0];
		} else if (ai.idx() == Throw.IDX) {
			final int frog = ((Throw) ai).frogCell;
			board[frog] = 0;
			hash ^= hashes[mover][frog];
			board[ballPosition] = 0;
			hash ^= hashes[0][ballPosition];
			ballPosition = ai.toCell(this);
			board[ballPosition] = BALL_ID;
			hash ^= hashes[0][ballPosition];
			// remove from occupied
			int idx;
			// Locates the thrower, overwrites it with the last entry and shrinks the array; order
			// is not preserved.
			for (idx = 0; idx < occupied.length && occupied[idx] != frog; idx++) {
			}
			occupied[idx] = occupied[occupied.length - 1];
			occupied = Arrays.copyOf(occupied, occupied.length - 1);
			hash ^= offhashes[mover][offcounts[mover]];
			offcounts[mover]++;
			hash ^= offhashes[mover][offcounts[mover]];
			// The continuation bit is toggled only on entry, so a second ball move in the same
			// turn does not undo it.
			if (!isContinuation) {
				hash ^= phashes[1];
				isContinuation = true;
			}
			// Only the mover's own goal counts here.
			if (isGoal(ballPosition))
				winner = mover;
		} else if (ai.idx() == Kick.IDX) {
			board[ballPosition] = 0;
			hash ^= hashes[0][ballPosition];
			ballPosition = ai.toCell(this);
			board[ballPosition] = BALL_ID;
			hash ^= hashes[0][ballPosition];
			final int kidx = ((Kick) ai).kidx;
			// Either the kicker leaves the board and rejoins the supply like a thrower, or it
			// stays and is marked so multi-kick will not offer it again this continuation.
			if (removeAfterKick) {
				// Remove from board and Off the pieces
				final int kicker = occupied[kidx];
				board[kicker] = 0;
				hash ^= hashes[mover][kicker];
				// remove from occupied
				int idx;
				for (idx = 0; idx < occupied.length && occupied[idx] != kicker; idx++) {
				}
				occupied[idx] = occupied[occupied.length - 1];
				occupied = Arrays.copyOf(occupied, occupied.length - 1);
				hash ^= offhashes[mover][offcounts[mover]];
				offcounts[mover]++;
				hash ^= offhashes[mover][offcounts[mover]];
			} else {
				alreadyKicked = Arrays.copyOf(alreadyKicked, alreadyKicked.length + 1);
				alreadyKicked[alreadyKicked.length - 1] = occupied[kidx];
				hash ^= kickhashes[occupied[kidx]];
			}
			if (!isContinuation) {
				hash ^= phashes[1];
				isContinuation = true;
			}
			if (isGoal(ballPosition))
				winner = mover;
		} else if (ai.idx() == ForcedPass.IDX)
		{
			winner = -1;
			advancePlayer();
			hash ^= phashes[0];
		} else {
			// VoluntaryPass ends a continuation: the turn passes and the continuation and
			// kicked-piece hash terms are removed. It is only generated while isContinuation is
			// true, so this phashes[1] toggle always undoes the one made when the continuation
			// began.
			advancePlayer();
			hash ^= phashes[0];
			isContinuation = false;
			hash ^= phashes[1];
			for (final int k : this.alreadyKicked)
				hash ^= kickhashes[k];
			alreadyKicked = new int[] {};
		}
	}

	private boolean isGoal(final int cell) {
		if (cell == GOALS[mover])
			return true;
		return false;
	}

	@Override
	public List<Skin> skins() {
		final List<Skin> skins = super.skins();
		skins.add(new PieceSkin());
		return skins;
	}

	@Override
	public String getPlayerName(final int playerId) {
		return playerId == 1 ? "Cyan" : "Red";
	}
	
	@Override
	public String stateDescription() {
		if (histCount == 0)
			return getOwnerName() + " to place the ball";
		if (isTerminal())
			return super.stateDescription();
		if (isContinuation)
			return getOwnerName() + " to move the ball or pass the turn";
		return getOwnerName() + " to add a wizard or move the ball";
	}

	@Override
	public List<DrawableItem> drawables(final Object resolver) {
		final List<DrawableItem> drawables = super.drawables(resolver);
		// Goal markers use images 4 and 5; a kicked piece gets the "x" key, the shrunken variant
		// PieceSkin registers.
		drawables.add(new DrawableItem(GOALS[1], PieceSkin.key(4)));
		drawables.add(new DrawableItem(GOALS[2], PieceSkin.key(5)));
		drawables.add(new DrawableItem(ballPosition, PieceSkin.key(BALL_ID)));
		for (int kidx = 0; kidx < occupied.length; kidx++) {
			final int cell = occupied[kidx];
			drawables.add(new DrawableItem(cell, PieceSkin.key(board[cell]) + (notAlreadyKicked(cell) ? "" : "x")));
		}
		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		// Index 0 counts the ball, always one; indices 1 and 2 count on-board pieces by owner.
		final int[] count = new int[numPlayers + 1];
		// ball
		++count[0];
		for (int kidx = 0; kidx < occupied.length; kidx++) {
			final int cell = occupied[kidx];
			++count[board[cell]];
		}
		return count;
	}

	@Override
	public void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
		final Random r = HashGenerator.classRng(getClass());
		hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
		// playerDim + 2 rows and MAX_OFF + 1 columns, so offhashes[player][count] covers counts 0
		// to MAX_OFF.
		offhashes = HashGenerator.hashArray2D(r, playerDim + 2, MAX_OFF + 1);
		kickhashes = HashGenerator.hashArray1D(r, boardDim);
	}
	
	// override to mildly bias this game
	@Override
	public int[] recommendedMoveOrder(final int searchPlayer, final int maxDepth, final int currentDepth, final int numVisits) {

		// Ball placement: shuffle, then drop placements near either goal, on the centre cell, or
		// sharing a goal's coordinate parity.
		if (histCount == 0) {		
			final int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
			final int[] goalCoords1 = topology.getCell(GOALS[1]).gridPos;
			final int[] goalCoords2 = topology.getCell(GOALS[2]).gridPos;
			int bot = order.length;
			for (int oidx = 0; oidx < bot; oidx++) {
				final ActionInstance ai = actions.get(order[oidx]);
				final int cell = ai.toCell(this);
				final int[] coords = topology.getCell(cell).gridPos;
				// Drop ball placements next to the goals or in the centre
				boolean dodgy = (Math.max(Math.abs(coords[0] - goalCoords1[0]), Math.abs(coords[1] - goalCoords1[1])) <= 1);
				dodgy |= (cell == (topology.cellCount() / 2));
				dodgy |= (Math.max(Math.abs(coords[0] - goalCoords2[0]), Math.abs(coords[1] - goalCoords2[1])) <= 1);
				// or on a cell with the same coordinate parity as a goal
				dodgy |= ((goalCoords1[0] & 1) + 2 * (goalCoords1[1] & 1)) == ((coords[0] & 1) + 2 * (coords[1] & 1));
				dodgy |= ((goalCoords2[0] & 1) + 2 * (goalCoords2[1] & 1)) == ((coords[0] & 1) + 2 * (coords[1] & 1));
				// The dropped entry is replaced by the last kept one and oidx steps back so the
				// replacement is checked too.
				if (dodgy) {
					--bot;
					order[oidx--] = order[bot];
				}
			}
			return Arrays.copyOf(order, bot);
		} else if (numActions() > 2 && moveActionCount > 0 && moveActionCount < numActions() - 1) {
			final ThreadLocalRandom rand = ThreadLocalRandom.current();
			// throws and kicks first, shuffled
			int[] order = FastMaths.randomPermutation(rand, moveActionCount);
			// Pads with zeros to make room for the remaining indices.
			order = Arrays.copyOf(order, numActions());
			// then the remaining actions, shuffled
			for (int i = moveActionCount; i < order.length; i++) {
				// Inside-out Fisher-Yates over positions from moveActionCount on: index i goes to
				// a random r in that range, and when r == i the first assignment is overwritten by
				// i.
				final int r = rand.nextInt(i - moveActionCount + 1) + moveActionCount;
				order[i] = order[r];
				order[r] = i;
			}
			return order;
		}
		return super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
	}
	
	@Override
	public boolean isHeuristic() {
		return true;
	}

	@Override
	public int[] calcHeuristics() {
		// Sums per-piece positional terms for each owner, plus a flat bonus for any remaining
		// supply.
		final int[] score = new int[numPlayers + 1];
		final int MID_X = topology.dimensions()[0] / 2;
		final int MID_Y = topology.dimensions()[1] / 2;
		final int[] ballCoords = topology.getCell(ballPosition).gridPos;
		for (final int cell : occupied) {
			// Throw and kick terms repeat the generateActions tests, but for both players whatever
			// the turn.
			final int dest = canJump(ballCoords, cell);
			final int who = board[cell];
			if (dest >= 0)
				score[who] += throwWt;
			for (int d = 0; d < topology.numDirections(); d++)
				if (topology.adjacencies()[cell][d] == ballPosition && topology.adjacencies()[ballPosition][d] >= 0
						&& board[topology.adjacencies()[ballPosition][d]] == 0)
					score[who] += kickWt;
			final int[] pos = topology.getCell(cell).gridPos;
			// Terms peak at the middle: with dimension 9, MID_X = 4, so a piece at x = 1 adds
			// centreWt * (4 - 3). The ball and pivot terms have the same shape and go negative
			// once a piece is more than MID away.
			score[who] += centreWt * (MID_X - Math.abs(pos[0] - MID_X));
			score[who] += centreWt * (MID_Y - Math.abs(pos[1] - MID_Y));
			score[who] += ballWt * (MID_X - Math.abs(pos[0] - ballCoords[0]));
			score[who] += ballWt * (MID_Y - Math.abs(pos[1] - ballCoords[1]));
			// point between the centre and the ball
			final int PX = (MID_X + ballCoords[0]) / 2;
			final int PY = (MID_Y + ballCoords[1]) / 2;
			score[who] += pivotWt * (MID_X - Math.abs(pos[0] - PX));
			score[who] += pivotWt * (MID_Y - Math.abs(pos[1] - PY));
			// bonus for adjacent free cells or ball
			for (final int c : topology.neighbours()[cell])
				if (board[c] == 0 || (c == ballPosition))
					score[who] += emptyWt;
		}
		if (offcounts[1] > 0)
			score[1] += offWt;
		if (offcounts[2] > 0)
			score[2] += offWt;
		return score;
	}
	
	@Override
	public void nullMove() {
		// Passes the turn without an action, ending any continuation and dropping cached actions.
		advancePlayer();
		hash ^= phashes[0];
		if (isContinuation) {
			hash ^= phashes[1];
			isContinuation = false;
		}
		++histCount;
		actions.clear();
		actionHashes = null;
	}

	@Override
	public boolean isStable() {
		// Mid-continuation positions are unstable because the same player may still move the ball.
		return !isContinuation;
	}
}
