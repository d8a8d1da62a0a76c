/*
 * Implements a two-player grid game. Each side starts with one piece per column on its home row. A
 * piece either steps to an adjacent empty cell or vaults over another friendly piece to the
 * mirrored cell, capturing an enemy that stands there. Position is kept in two views that must
 * stay in step: the board of cell owners and the per-piece coordinate arrays. generateActions
 * builds and caches the mover's moves, applyAction and nullMove change state, detect wins and pass
 * the turn, and calcHeuristics scores both sides from weights read in init.
 */
package game.nestor.vault;

import aiai.core.action.ActionInstance;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import game.HeuristicGame;

import java.util.Arrays;
import java.util.List;

import world.piece.skin.DiscSkin;

public final class VaultGame extends HeuristicGame
{
	/**
	 * Priorities given to each VaultMove and used by recommendedMoveOrder. Landing on the mover's
	 * middle, goal or (for captures) home row adds the negative offsets below.
	 */
	private static final int CAPTURE_PRIORITY = 1;
	private static final int JUMP_PRIORITY = 100;
	private static final int MOVE_PRIORITY = 100;
	private static final int HOME_CAPTURE_PRIORITY = -10000;
	private static final int BACK_ROW_PRIORITY = -1000;
	private static final int MID_ROW_PRIORITY = -5;
	private int[] board;					// owner of each cell (0 for empty)
	/**
	 * Coordinates by piece index. Indices below the column count belong to player 1 and the rest
	 * to player 2; a captured piece holds -1 in both arrays.
	 */
	private int[] pieceX;
	private int[] pieceY;
	/**
	 * These initial values are replaced in init, where each weight falls back to 0 when absent
	 * from the JSON.
	 */
	private int stepWeight = 1;
	private int pieceWeight = 16;
	private int goalWeight = 10;
	private int goalBlockedWeight = goalWeight / 3;
	private int guardWeight = goalBlockedWeight;
	private int jumpWeight = 2 * stepWeight;
	private int attackWeight = pieceWeight / 2;
	private int rankWeight = 0;
	private int rankStepWeight = 0;
	private int rankJumpWeight = 0;
	private int oddRankWeight = 0;
	private int centreWeight = 0;
	/**
	 * The eight (dx, dy) offsets to neighbouring cells, diagonals included.
	 */
	private static final int[][] DIRECTIONS = new int[][] { { -1, 1 }, { 0, 1 }, { 1, 1 }, { 1, 0 }, { 1, -1 },
			{ 0, -1 }, { -1, -1 }, { -1, 0 } };

	public VaultGame()
	{
		super();
	}

	@Override
	public void init(final Object resolver, final Object json) throws FactoryException
	{
		super.init(resolver, json);
		board = new int[topology.cellCount()];
		final int rows = topology.dimensions()[1];
		final int cols = topology.dimensions()[0];
		pieceX = new int[cols * 2];
		pieceY = new int[cols * 2];
		// Player 1 fills row 0 and player 2 the last row, one piece per column. For example, on 8
		// columns piece 3 starts at (3, 0) and piece 11 at (3, rows - 1).
		for (int i = 0; i < cols; ++i)
		{
			// P1 - first row
			pieceX[i] = i;
			pieceY[i] = 0;
			board[topology.calcCellId(pieceX[i], pieceY[i])] = 1;
			// P2 - last row
			pieceX[i + cols] = i;
			pieceY[i + cols] = rows - 1;
			board[topology.calcCellId(pieceX[i + cols], pieceY[i + cols])] = 2;
		}
		stepWeight = JSONUtilities.findInt(json, "stepWeight", 0);
		pieceWeight = JSONUtilities.findInt(json, "pieceWeight", 0);
		goalWeight = JSONUtilities.findInt(json, "goalWeight", 0);
		goalBlockedWeight = JSONUtilities.findInt(json, "goalBlockedWeight", 0);
		guardWeight = JSONUtilities.findInt(json, "guardWeight", 0);
		jumpWeight = JSONUtilities.findInt(json, "jumpWeight", 0);
		attackWeight = JSONUtilities.findInt(json, "attackWeight", 0);
		rankWeight = JSONUtilities.findInt(json, "rankWeight", 0);
		rankStepWeight = JSONUtilities.findInt(json, "rankStepWeight", 0);
		rankJumpWeight = JSONUtilities.findInt(json, "rankJumpWeight", 0);
		oddRankWeight = JSONUtilities.findInt(json, "oddRankWeight", 0);
		centreWeight = JSONUtilities.findInt(json, "centreWeight", 0);

		// P1 moves first
		mover = 1;
	}

	/**
	 * Copy constructor
	 *
	 * @param target game to copy
	 */
	public VaultGame(final VaultGame target)
	{
		super(target);
		// The arrays are copied, so moves made on the copy during search leave this position
		// untouched.
		pieceX = Arrays.copyOf(target.pieceX, target.pieceX.length);
		pieceY = Arrays.copyOf(target.pieceY, target.pieceY.length);
		board = Arrays.copyOf(target.board, target.board.length);
		stepWeight = target.stepWeight;
		pieceWeight = target.pieceWeight;
		goalWeight = target.goalWeight;
		goalBlockedWeight = target.goalBlockedWeight;
		guardWeight = target.guardWeight;
		jumpWeight = target.jumpWeight;
		attackWeight = target.attackWeight;
		rankWeight = target.rankWeight;
		rankStepWeight = target.rankStepWeight;
		rankJumpWeight = target.rankJumpWeight;
		oddRankWeight = target.oddRankWeight;
		centreWeight = target.centreWeight;
	}

	@Override
	public List<ActionInstance> generateActions()
	{
		// Returns the cached list when it is already filled; nullMove clears it before passing the
		// turn.
		if (actions.size() > 0)
		{
			return actions;
		}
		final int rows = topology.dimensions()[1];
		final int cols = topology.dimensions()[0];
		// for each piece make a step to each adjacent empty cell in the 8 directions
		// for each piece make a jump reflected through each other friendly piece,
		// landing on an empty cell or capturing an enemy on the landing cell
		final int goalY = mover == 1 ? rows - 1 : 0;
		// Rows are seen from the mover: goal is the far row, home the starting row, and mid lies
		// rows/2 rows from home. On 8 rows that is row 4 for player 1 and row 3 for player 2.
		final int homeY = mover == 1 ? 0 : rows - 1;
		final int midY = rows / 2 + (mover == 1 ? 0 : -1);
		final int numPieces = cols;
		// Selects the mover's half of the piece arrays.
		final int pOffset = mover == 1 ? 0 : numPieces;
		for (int p = 0; p < numPieces; ++p)
		{
			final int pX = pieceX[p + pOffset];
			// Captured pieces, marked x = -1, generate nothing.
			if (pX == -1)
			{
				continue;
			}
			final int pY = pieceY[p + pOffset];
			final int from = topology.calcCellId(pX, pY);
			// loop over adjacent directions to generate moves
			for (int d = 0; d < DIRECTIONS.length; ++d)
			{
				final int newX = pX + DIRECTIONS[d][0];
				final int newY = pY + DIRECTIONS[d][1];
				if (newX < 0 || newX >= cols || newY < 0 || newY >= rows)
				{
					continue;
				}
				final int cell = topology.calcCellId(newX, newY);
				// space available to move into
				if (board[cell] == 0)
				{
					// A plain step scores 100, minus 5 on the middle row and minus 1000 on the
					// goal row. For example, a step onto the goal row scores -900.
					final ActionInstance ai = new VaultMove(
							MOVE_PRIORITY + (newY == midY ? MID_ROW_PRIORITY : 0) + (newY == goalY ? BACK_ROW_PRIORITY : 0), from,
							cell, p + pOffset, newX, newY);
					actions.add(ai);
				}
			}
			// loop over friendly pieces to generate jumps
			for (int pj = 0; pj < numPieces; ++pj)
			{
				if (pj == p)
				{
					continue;
				}
				final int jX = pieceX[pj + pOffset];
				if (jX == -1)
				{
					continue;
				}
				final int jY = pieceY[pj + pOffset];
				// Reflects the piece through the friend, at any distance. A piece at (2,0)
				// vaulting over (3,1) lands on (4,2), and over (2,3) lands on (2,6); the cells
				// between are not checked.
				final int newX = (jX << 1) - pX;
				final int newY = (jY << 1) - pY;
				if (newX < 0 || newX >= cols || newY < 0 || newY >= rows)
				{
					continue;
				}
				final int cell = topology.calcCellId(newX, newY);
				// A landing cell held by a friendly piece gives nothing; an empty cell gives a
				// move and an enemy cell a capture.
				if (board[cell] != mover)
				{
					if (board[cell] == 0)
					{
						final ActionInstance ai = new VaultMove(
								MOVE_PRIORITY + (newY == midY ? MID_ROW_PRIORITY : 0) + (newY == goalY ? BACK_ROW_PRIORITY : 0),
								from, cell, p + pOffset, newX, newY);
						actions.add(ai);
					}
					else
					{
						// Captures start at priority 1, far below plain moves. A capture on the
						// mover's own home row adds -10000, giving -9999 there.
						final ActionInstance ai = new VaultMove(
								CAPTURE_PRIORITY + (newY == homeY ? HOME_CAPTURE_PRIORITY : 0) + (newY == midY ? MID_ROW_PRIORITY : 0)
										+ (newY == goalY ? BACK_ROW_PRIORITY : 0),
								from, cell, p + pOffset, newX, newY);
						actions.add(ai);
					}
				}
			}
		}
		return actions;
	}

	@Override
	public void applyAction(final ActionInstance rawAi)
	{
		// Expects the VaultMove instances built by generateActions.
		final VaultMove ai = (VaultMove) rawAi;
		final int rows = topology.dimensions()[1];
		final int cols = topology.dimensions()[0];
		final int numPieces = cols;
		final int eOffset = mover == 1 ? numPieces : 0;
		final int enemyGoal = mover == 1 ? 0 : rows - 1;
		final int from = ai.getFrom();
		// Board and hash are both updated for the mover's piece leaving from and arriving at to.
		board[from] = 0;
		hash ^= hashes[mover][from];
		final int to = ai.getTo();
		board[to] = mover;
		hash ^= hashes[mover][to];
		// Any enemy piece on the same cell is still listed here and is removed in the loop below.
		pieceX[ai.id] = ai.x;
		pieceY[ai.id] = ai.y;

		// remove captured enemy if on my square
		// enemy wins if one of its pieces is on its goal row
		int eCount = 0;
		for (int p = eOffset; p < numPieces + eOffset; ++p)
		{
			final int pY = pieceY[p];
			if (pY < 0)
			{
				continue;
			}
			// The captured enemy is cleared before the goal test. An enemy piece that reached this
			// mover's home row on its previous turn therefore wins only if this reply did not
			// capture it.
			if (pY == ai.y && pieceX[p] == ai.x)
			{
				pieceX[p] = -1;
				pieceY[p] = -1;
				continue;
			}
			if (pY == enemyGoal)
			{	// the opponent won
				// mover ^ 3 maps 1 to 2 and 2 to 1. The break leaves eCount short, but it is not
				// used once winner is set.
				winner = mover ^ 3;	// invert bottom two bits
				break;
			}
			++eCount;
		}
		// mover wins if all enemy pieces are captured
		if (winner == 0 && eCount == 0)
		{
			winner = mover;
		}
		// The turn component of the hash is toggled out for the old mover and in for the new one.
		hash ^= phashes[mover];
		advancePlayer();
		hash ^= phashes[mover];
	}

	@Override
	public VaultGame deepCopy()
	{
		return new VaultGame(this);
	}

	@Override
	public int[] calcHeuristics()
	{
		// Index 0 stays 0; scores[1] and scores[2] are rebuilt from scratch on each call.
		final int[] scores = new int[numPlayers + 1];
		final int rows = topology.dimensions()[1];
		final int cols = topology.dimensions()[0];
		final int numPieces = cols;
		for (int who = 1; who <= numPlayers; ++who)
		{
			final int pOffset = who == 1 ? 0 : numPieces;
			final int dest = who == 1 ? rows - 1 : 0;
			final int home = who == 1 ? 0 : rows - 1;
			final int enemy = who == 1 ? 2 : 1;
			// Uses the same row frames as generateActions: dest is the goal row, home the start
			// row and mid lies rows/2 rows from home.
			final int mid = rows / 2 + (who == 1 ? 0 : -1);
			// check for free steps/jumps
			final boolean[] stepReach = new boolean[board.length];
			final boolean[] jumpReach = new boolean[board.length];
			final boolean[] isGuarded = new boolean[cols];
			int guards = 0;
			int midCount = 0;
			for (int p = 0; p < numPieces; ++p)
			{
				final int pX = pieceX[p + pOffset];
				if (pX < 0)
				{
					continue;
				}
				final int pY = pieceY[p + pOffset];
				if (pY == dest)
				{
					scores[who] += goalWeight;
				}
				scores[who] += pieceWeight;
				// Distance from home counts the same for both sides. For example, player 2 at row
				// 5 of 8 is 2 rows out.
				scores[who] += rankWeight * Math.abs(pY - home);
				// & 1 also works on player 2's negative differences in two's complement: -1 & 1
				// and -3 & 1 are both 1.
				if (((pY - home) & 1) == 1)
				{
					scores[who] += oddRankWeight;
				}
				// Only pieces within cols/2 - 2 of the centre column count, so columns 2 to 6 on 8
				// columns; at most two are rewarded below.
				if (pY == mid && Math.abs(pX - cols / 2) <= cols / 2 - 2)
				{
					++midCount;
				}
				// loop over adjacent directions to score steps
				for (int d = 0; d < DIRECTIONS.length; ++d)
				{
					final int newX = pX + DIRECTIONS[d][0];
					final int newY = pY + DIRECTIONS[d][1];
					if (newX < 0 || newX >= cols || newY < 0 || newY >= rows)
					{
						continue;
					}
					final int cell = topology.calcCellId(newX, newY);
					if (newY == dest)
					{
						// A piece next to the goal row earns goalWeight for each empty goal cell
						// beside it, or goalBlockedWeight if that cell is occupied. This is not
						// deduplicated across pieces.
						scores[who] += board[cell] == 0 ? goalWeight : goalBlockedWeight;
					}
					scores[who] += rankStepWeight * Math.abs(newY - home);
					// space available to move into
					if (board[cell] == 0 && !stepReach[cell])
					{
						stepReach[cell] = true;
						scores[who] += stepWeight;
					}
				}
				// loop over friendly pieces to score jumps
				for (int pj = 0; pj < numPieces; ++pj)
				{
					if (pj == p)
					{
						continue;
					}
					final int jX = pieceX[pj + pOffset];
					if (jX == -1)
					{
						continue;
					}
					final int jY = pieceY[pj + pOffset];
					// Landing cells are scored even when a friendly piece stands there, unlike in
					// generateActions.
					final int newX = (jX << 1) - pX;
					final int newY = (jY << 1) - pY;
					if (newX < 0 || newX >= cols || newY < 0 || newY >= rows)
					{
						continue;
					}
					final int cell = topology.calcCellId(newX, newY);
					if (newY == dest)
					{
						scores[who] += goalWeight;
					}
					if (board[cell] == enemy)
					{
						scores[who] += attackWeight;
					}
					scores[who] += rankJumpWeight * Math.abs(newY - home);
					// A jump able to land on the home row guards that column, counted once per
					// column.
					if (newY == home && !isGuarded[newX])
					{
						isGuarded[newX] = true;
						++guards;
					}
					if (!jumpReach[cell])
					{
						jumpReach[cell] = true;
						scores[who] += jumpWeight;
					}
				}
			}
			scores[who] += Math.min(2, midCount) * centreWeight;
			scores[who] += guardWeight * guards;
		}
		return scores;
	}

	@Override
	public List<Skin> skins()
	{
		final List<Skin> skins = super.skins();
		skins.add(new DiscSkin());
		return skins;
	}

	@Override
	public List<DrawableItem> drawables(final Object resolver)
	{
		final List<DrawableItem> results = super.drawables(resolver);
		for (int p = 0; p < pieceX.length; ++p)
		{
			if (pieceX[p] < 0)
			{
				continue;
			}
			final int cell = topology.calcCellId(pieceX[p], pieceY[p]);
			// The index range gives the owner, matching the layout of the piece arrays.
			final int owner = p < topology.dimensions()[0] ? 1 : 2;
			results.add(new DrawableItem(cell, DiscSkin.key(owner)));
		}
		return results;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		// Counts live pieces per player; index 0 stays 0.
		final int[] count = new int[numPlayers + 1];
		for (int p = 0; p < pieceX.length; ++p)
		{
			if (pieceX[p] < 0)
			{
				continue;
			}
			final int owner = p < topology.dimensions()[0] ? 1 : 2;
			++count[owner];
		}
		return count;
	}

	// passes the turn, checking for a win first
	@Override
	public void nullMove()
	{
		final int rows = topology.dimensions()[1];
		final int cols = topology.dimensions()[0];
		final int numPieces = cols;
		final int eOffset = mover == 1 ? numPieces : 0;
		final int enemyGoal = mover == 1 ? 0 : rows - 1;

		// has a piece reached the opposite end or
		// have they no pieces left?
		int eCount = 0;
		// Runs the same win test as applyAction without moving or capturing, so an enemy piece
		// already on its goal row wins here.
		for (int p = 0; p < numPieces; ++p)
		{
			if (pieceY[p + eOffset] == enemyGoal)
			{	// the opponent won
				winner = mover ^ 3;	// invert bottom two bits
				break;
			}
			if (pieceX[p + eOffset] >= 0)
			{
				++eCount;
			}
		}
		// mover wins if all enemy pieces are captured
		if (winner == 0 && eCount == 0)
		{
			winner = mover;
		}
		++histCount;
		// Clearing the cache makes generateActions rebuild moves for the next mover.
		actions.clear();
		advancePlayer();
		actionHashes = null;
	}

	@Override
	public int[] recommendedMoveOrder(final int searchPlayer, final int maxDepth, final int currentDepth, final int numVisits)
	{
		// The search arguments are ignored; the order depends only on the priorities set in
		// generateActions.
		return FastMaths.priorityOrdering(generateActions());
	}
}
