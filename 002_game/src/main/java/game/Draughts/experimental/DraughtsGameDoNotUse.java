/*
 * Plays draughts on a generalised 2D bitboard, where three bitboards hold the kings and each
 * player's pieces, and whole-board diagonal shifts find every step and jump at once.
 * generateActions builds the move list, with captures taking precedence over steps, and during a
 * multi-jump only the piece recorded in lastMove may move. applyAction updates the boards and an
 * incremental Zobrist-style hash, keeps the same mover while a capture can continue, and awards
 * the game to the other player when the next mover is stuck. A counter of quiet turns ends the
 * game once it passes MAX_COUNT. Because setPiece XORs hash keys, the hash tables must be filled
 * before init places the pieces.
 */
package game.Draughts.experimental;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.DraughtsManSkin;

/**
 * Test implementation of draughts on a generalised bitboard.
 */
public class DraughtsGameDoNotUse extends BaseGame implements MinimaxGame
{
	/**
	 * Number of quiet turns allowed before advancePlayer sets winner to -1. counterHashes has 22
	 * keys, which index counter values 0 to 21.
	 */
	private static final int		MAX_COUNT	= 20;

	// Forward directions per player.
	// 0: NE
	// 1: SE
	// 2: SW
	// 3: NW
	private static final int[][]	DIRNS		= new int[3][];

	/**
	 * Player 1 moves north (NW, NE) and player 2 south (SE, SW). Index 0 stays null because mover
	 * is only 1 or 2. Kings also use the other player's directions.
	 */
	static
	{
		DIRNS[1] = new int[] { 3, 0 };
		DIRNS[2] = new int[] { 1, 2 };
	}

	Context2D						context;

	/**
	 * Board representation. Index 0: kings; 1, 2: player pieces.
	 */
	IBitBoard2D[]					board;

	/**
	 * Promotion rows per player, written only in init: player 1 promotes on the last row and
	 * player 2 on row 0.
	 */
	IBitBoard2D[]					promotions;

	/**
	 * Cell of a piece part-way through a capture sequence, or -1. While it is set, the key
	 * hashes[0][lastMove] is folded into hash, so a pending multi-jump changes the hash.
	 */
	int								lastMove;

	int								counter;

	long							counterHashes[];

	public DraughtsGameDoNotUse()
	{
	}

	@Override
	public DraughtsGameDoNotUse deepCopy()
	{
		return new DraughtsGameDoNotUse(this);
	}

	public DraughtsGameDoNotUse(DraughtsGameDoNotUse that)
	{
		super(that);

		// Boards are deep copied because applyAction mutates them. The promotions are written only
		// in init, so copies can share them.
		board = new IBitBoard2D[numPlayers + 1];
		for (int who = 0; who < board.length; who++)
		{
			board[who] = that.board[who].deepCopy();
		}
		lastMove = that.lastMove;
		counter = that.counter;
		promotions = that.promotions;
		context = that.context; // Shared with the source game, not copied.

		counterHashes = that.counterHashes;
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);

		context = new Context2D(topology.dimensions());

		IBitBoard2D empty = context.createBitBoard2D();
		board = new IBitBoard2D[] { empty, context.createBitBoard2D(),
				context.createBitBoard2D() };

		int dimZ = topology.dimensions()[1];
		int dimX = topology.dimensions()[0];

		// Fills the first three rows on squares where x and z have equal parity. With dimX 8, x=1
		// and z=1 give square 9 for player 1, and its point reflection 64-1-9=54 for player 2.
		for (int z = 0; z < 3; z++)
		{
			for (int x = 0; x < dimX; x++)
			{
				if ((x & 0x1) == (z & 0x1))
				{
					// Black square;
					int squareIdx = x + z * dimX;
					setPiece(1, squareIdx);
					setPiece(2, dimZ * dimX - 1 - squareIdx);
				}
			}
		}

		promotions = new IBitBoard2D[3];
		promotions[1] = context.createBitBoard2D();
		promotions[2] = context.createBitBoard2D();

		for (int x = 0; x < dimX; x++)
		{
			promotions[2].set(x);
			promotions[1].set(dimZ * dimX - 1 - x);
		}

		counter = 0;
		// -1 means no capture is in progress.
		lastMove = -1;
	}

	private void setPiece(int who, int cell)
	{
		board[who].set(cell);
		hash ^= hashes[who][cell];
	}

	@Override
	public List<ActionInstance> generateActions()
	{
		// The list stays cached until it is cleared, as nullMove does.
		if (actions.size() > 0)
		{
			return actions;
		}

		// Empty squares are the complement of both players' boards. Kings need no separate term,
		// because every king bit is also set on its owner's board.
		IBitBoard2D empties = board[1].deepCopy();
		empties.or(board[2]);
		empties.flip(context);

		// Continuing from previous capture
		if (lastMove != -1)
		{
			// Only the piece that just captured may continue.
			IBitBoard2D piece = context.createBitBoard2D();
			piece.set(lastMove);

			addJumps(empties, piece);
		}
		// All other cases.
		else
		{
			// Captures are compulsory: steps are generated only when no jump exists.
			addJumps(empties, board[mover]);
			if (actions.size() == 0)
			{
				addSteps(empties, board[mover]);
			}
		}
		if (actions.size() == 0)
		{
			// With no legal move the mover must pass, and applyAction then makes the opponent the
			// winner.
			actions.add(new ForcedPass());
		}
		return actions;
	}

	private void addJumps(IBitBoard2D empties, IBitBoard2D pieces)
	{
		// For each forward direction: shift to the adjacent square, keep squares holding an
		// opponent, shift again to the landing square, keep only empties, then shift back twice.
		// The surviving bits mark the pieces that can jump.
		for (int dirn : DIRNS[mover])
		{
			IBitBoard2D test = pieces.deepCopy();

			shift(test, dirn);
			test.and(board[mover ^ 0x3]);
			shift(test, dirn);
			// Landing square must be empty.
			test.and(empties);
			// Shift back to the jumping pieces.
			shift(test, opp(dirn));
			shift(test, opp(dirn));

			for (int cell = test.nextSetBit(0); cell >= 0; cell = test.nextSetBit(cell + 1))
			{
				actions.add(new JumpAction2(cell, dirn));
			}
		}
		// Same test in the backward directions, limited to kings.
		for (int dirn : DIRNS[mover ^ 0x3])
		{
			IBitBoard2D test = pieces.deepCopy();

			test.and(board[0]); // Must be king
			shift(test, dirn);
			test.and(board[mover ^ 0x3]);
			shift(test, dirn);
			// Landing square must be empty.
			test.and(empties);
			// Shift back to the jumping pieces.
			shift(test, opp(dirn));
			shift(test, opp(dirn));

			for (int cell = test.nextSetBit(0); cell >= 0; cell = test.nextSetBit(cell + 1))
			{
				actions.add(new JumpAction2(cell, dirn));
			}
		}
	}

	private void addSteps(IBitBoard2D empties, IBitBoard2D pieces)
	{
		// A piece can step where one shift lands on an empty square, and shifting back recovers
		// its origin cell.
		for (int dirn : DIRNS[mover])
		{
			IBitBoard2D test = pieces.deepCopy();
			shift(test, dirn);
			test.and(empties);
			// Shift back to the moving pieces.
			shift(test, opp(dirn));
			for (int cell = test.nextSetBit(0); cell >= 0; cell = test.nextSetBit(cell + 1))
			{
				actions.add(new StepAction2(cell, dirn));
			}
		}
		for (int dirn : DIRNS[mover ^ 0x3])
		{
			IBitBoard2D test = pieces.deepCopy();
			test.and(board[0]); // Must be king
			shift(test, dirn);
			test.and(empties);
			shift(test, opp(dirn));

			for (int cell = test.nextSetBit(0); cell >= 0; cell = test.nextSetBit(cell + 1))
			{
				actions.add(new StepAction2(cell, dirn));
			}
		}
	}

	/**
	 * Flipping bit 1 reverses a direction: 0 (NE) and 2 (SW) swap, as do 1 (SE) and 3 (NW).
	 */
	private static int opp(int dirn)
	{
		// 0: NE
		// 1: SE
		// 2: SW
		// 3: NW
		return dirn ^ 0x2;
	}

	private void shift(IBitBoard2D test, int dirn)
	{
		// Direction codes outside 0 to 3 leave the bitboard unchanged.
		switch (dirn)
		{
			case 0:
			{
				test.shiftNorthEast(context);
				return;
			}
			case 1:
			{
				test.shiftSouthEast(context);
				return;
			}
			case 2:
			{
				test.shiftSouthWest(context);
				return;
			}
			case 3:
			{
				test.shiftNorthWest(context);
				return;
			}
		}
	}

	@Override
	public void applyAction(ActionInstance ai)
	{
		// The pending-capture key is removed first and re-added below only if the capture
		// continues.
		if (lastMove >= 0)
		{
			// Reset
			hash ^= hashes[0][lastMove];
			lastMove = -1;
		}
		if (ai.isPass())
		{
			winner = mover ^ 0x3;
			return;
		}
		if (ai instanceof JumpAction2)
		{
			int from = ((JumpAction2) ai).cell;
			int dirn = ((JumpAction2) ai).dirn;

			// radials lists, per cell and direction, the cells along that ray: ray[0] is the
			// captured piece and ray[1] the landing square.
			final int[] ray = topology.radials()[from][dirn];

			capture(ray[0]);
			int to = ray[1];

			resetCounter();
			move(from, to);

			// A man reaching its promotion row is crowned and the turn ends even if more captures
			// exist. Otherwise the same player keeps the move while canJump finds another capture
			// from the landing cell.
			if (!board[0].get(to) && promotions[mover].get(to))
			{
				promote(to);
				advancePlayer();
			}
			else
			{
				if (canJump(to))
				{
					lastMove = to;
					hash ^= hashes[0][lastMove];
				}
				else
				{
					advancePlayer();
				}
			}
		}
		else
		{
			int from = ((StepAction2) ai).cell;
			int dirn = ((StepAction2) ai).dirn;

			int to = topology.adjacencies()[from][dirn];

			move(from, to);
			// After move the king bit travels with the piece, so this tests whether a man moved.
			// Only man steps reset the counter.
			if (!board[0].get(to))
			{
				resetCounter();

				if (promotions[mover].get(to))
				{
					promote(to);
				}
			}
			advancePlayer();
		}

		// Here mover has already switched unless a capture continues, so this checks whether the
		// player about to act has any step or jump. If not, the other player wins.
		if (!canMove())
		{
			winner = mover ^ 0x3;
		}
	}

	private void resetCounter()
	{
		// Swaps the key of the current counter value for the key of zero, keeping hash consistent
		// with counter.
		hash ^= counterHashes[counter];
		counter = 0;
		hash ^= counterHashes[counter];
	}

	private boolean canMove()
	{
		// Checks forward jumps, king backward jumps, forward steps and king backward steps for the
		// mover, in that order, and returns on the first hit.
		IBitBoard2D empties = board[1].deepCopy();
		empties.or(board[2]);
		empties.flip(context);

		for (int dirn : DIRNS[mover])
		{
			IBitBoard2D test = board[mover].deepCopy();

			shift(test, dirn);
			test.and(board[mover ^ 0x3]);
			shift(test, dirn);

			if (test.intersects(empties))
			{
				return true;
			}
		}

		for (int dirn : DIRNS[mover ^ 0x3])
		{
			IBitBoard2D test = board[mover].deepCopy();

			test.and(board[0]);
			shift(test, dirn);
			test.and(board[mover ^ 0x3]);
			shift(test, dirn);

			if (test.intersects(empties))
			{
				return true;
			}
		}

		for (int dirn : DIRNS[mover])
		{
			IBitBoard2D test = board[mover].deepCopy();
			shift(test, dirn);

			if (test.intersects(empties))
			{
				return true;
			}
		}

		for (int dirn : DIRNS[mover ^ 0x3])
		{
			IBitBoard2D test = board[mover].deepCopy();

			test.and(board[0]);
			shift(test, dirn);

			if (test.intersects(empties))
			{
				return true;
			}
		}
		return false;
	}

	private boolean canJump(int cell)
	{
		// Kings check every ray from the cell, men only the mover's forward rays. Rays shorter
		// than two cells run off the board and are skipped.
		if (board[0].get(cell))
		{
			for (int[] ray : topology.radials()[cell])
			{
				// ray[0]: Capture
				// ray[1]: Landing

				if (ray.length < 2)
				{
					continue;
				}
				if (board[mover ^ 0x3].get(ray[0])
						&& !board[mover].get(ray[1])
						&& !board[mover ^ 0x3].get(ray[1]))
				{
					return true;
				}
			}
		}
		else
		{
			for (int dirn : DIRNS[mover])
			{
				int[] ray = topology.radials()[cell][dirn];
				if (ray.length < 2)
				{
					continue;
				}

				if (board[mover ^ 0x3].get(ray[0])
						&& !board[mover].get(ray[1])
						&& !board[mover ^ 0x3].get(ray[1]))
				{
					return true;
				}
			}
		}
		return false;
	}

	private void promote(int cell)
	{
		// Swaps the man key for the king key (index 2 + mover, i.e. 3 or 4). board[mover] stays
		// set, so the piece keeps its owner.
		hash ^= hashes[mover][cell];

		board[0].set(cell);

		hash ^= hashes[2 + mover][cell];

		resetCounter();
	}

	private void move(int from, int to)
	{
		// A king moves on both the king board and its owner's board and uses king keys; a man
		// moves only on its owner's board.
		if (board[0].get(from))
		{
			board[0].clear(from);
			board[mover].clear(from);

			hash ^= hashes[2 + mover][from];

			board[0].set(to);
			board[mover].set(to);

			hash ^= hashes[2 + mover][to];
		}
		else
		{
			board[mover].clear(from);
			hash ^= hashes[mover][from];

			board[mover].set(to);
			hash ^= hashes[mover][to];
		}
	}

	private void capture(int cell)
	{
		// Removes the opposing piece at cell.
		if (board[0].get(cell))
		{
			board[0].clear(cell);

			board[mover ^ 0x3].clear(cell);
			// Kings are hashed under index 2 + player.
			hash ^= hashes[2 + (mover ^ 0x3)][cell];
		}
		else
		{
			board[mover ^ 0x3].clear(cell);
			hash ^= hashes[mover ^ 0x3][cell];
		}
	}

	@Override
	public void advancePlayer()
	{
		// Swaps the old mover's key for the new one, then moves the counter's key from its old
		// value to the new one.
		hash ^= phashes[mover];
		mover ^= 0x3;
		hash ^= phashes[mover];

		hash ^= counterHashes[counter];
		counter++;

		// The counter passes MAX_COUNT on the 21st consecutive quiet turn.
		if (counter > MAX_COUNT)
		{
			winner = -1;
		}
		hash ^= counterHashes[counter];
	}

	@Override
	public void nullMove()
	{
		// A null move abandons any pending capture and passes the turn.
		if (lastMove >= 0)
		{
			hash ^= hashes[0][lastMove];
			lastMove = -1;
		}
		advancePlayer();
		histCount++;

		actions.clear(); // Force regeneration of actions
		// Don't need to recalculate hash since advancePlayer does that.
		actionHashes = null;
	}

	@Override
	public List<Skin> skins()
	{
		final List<Skin> skins = super.skins();

		skins.add(new DraughtsManSkin());

		return skins;
	}

	@Override
	public String stateDescription()
	{
		// Terminal states omit the stale move counter.
		if (isTerminal())
		{
			return super.stateDescription();
		}

		StringBuilder sb = new StringBuilder(String.valueOf(super.stateDescription()));
		sb.append("\nStale move counter:");
		sb.append(counter);

		return sb.toString();
	}

	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> results = super.drawables(resolver);

		// Only the live cells of the topology.
		for (int cell : topology.liveCells())
		{
			// A cell's king bit applies to whichever player occupies it.
			final boolean isKing = board[0].get(cell);
			if (board[1].get(cell))
			{
				results.add(new DrawableItem(cell,
						DraughtsManSkin.key(1, isKing)));
			}
			if (board[2].get(cell))
			{
				results.add(new DrawableItem(cell,
						DraughtsManSkin.key(2, isKing)));
			}
		}
		return results;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		// Index 0 is unused, matching player numbers 1 and 2.
		int[] counts = new int[3];

		counts[1] = board[1].cardinality();
		counts[2] = board[2].cardinality();

		return counts;
	}

	@Override
	public void initHashes()
	{
		// Five piece keys per cell: 0 marks a pending-capture cell, 1 and 2 are men, and 3 and 4
		// are kings.
		initHashes(5, topology.cellCount(), numPlayers + 1);
	}

	@Override
	public void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		final Random r = HashGenerator.classRng(getClass());

		hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim); // Board branch
		phashes = HashGenerator.hashArray1D(r, playerDim); // Player-to-move branch
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
		counterHashes = HashGenerator.hashArray1D(r, 22);
	}

	@Override
	public int[] calcHeuristics()
	{
		// Overlay cardinalities with scaling factors.

		final int[] scores = new int[3];

		// Each piece scores 1 and each king scores 2 more, since kings are also on their owner's
		// board. For example, 5 pieces including 2 kings score 5 + 4 = 9.
		for (int who = 1; who <= 2; who++)
		{
			scores[who] += board[who].cardinality();

			IBitBoard2D temp = board[who].deepCopy();
			temp.and(board[0]); // Get the king positions

			scores[who] += 2 * temp.cardinality();
		}
		return scores;
	}

	@Override
	public boolean isStable()
	{
		return true;
	}

	@Override
	public boolean isHeuristic()
	{
		return !debug;
	}


}
