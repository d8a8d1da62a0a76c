package game.brady.gekitai;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

/**
 * Gekitai. Players place stones on empty cells. A placed stone pushes each
 * adjacent stone one cell further away if that cell is empty, or off the board
 * if the adjacent stone is on the edge.
 * <p>
 * The mover wins with three stones in a line or with eight stones on the board.
 */
public final class GekitaiGame extends BaseGame
{
	// Bitboard context for the board dimensions
	private Context2D context;

	// Index 0 holds the empty cells, the other indices hold each player's stones
	private IBitBoard2D[] board;

	public GekitaiGame()
	{
	}

	@Override
	public final GekitaiGame deepCopy()
	{
		// The copy constructor gives each copy its own bitboards, so moves played on the copy
		// leave this game untouched.
		return new GekitaiGame(this);
	}

	public GekitaiGame(GekitaiGame that)
	{
		// The context is shared because it only describes the board size and is never changed
		// here.
		super(that);
		// Shared with the original
		context = that.context;

		// Initialise board
		board = new IBitBoard2D[that.board.length];
		for (int who = 0; who < board.length; who++)
		{
			// Null slots are skipped so that a partly built board can still be copied.
			if (that.board[who] != null)
				board[who] = that.board[who].deepCopy();
		}
	}

	@Override
	public final void init(final Object resolver, final Object json) throws FactoryException
	{
		super.init(resolver, json);
		// One context per topology; every shift below needs it to keep bits from wrapping across
		// rows.
		context = new Context2D(topology.dimensions());

		// One bitboard for the empty cells and one per player
		board = new IBitBoard2D[numPlayers + 1];
		for (int who = 0; who < board.length; who++)
			board[who] = context.createBitBoard2D();

		// Every cell starts empty
		board[0].flip(context);
	}

	@Override
	public final List<ActionInstance> generateActions()
	{
		// The list is cached until it is cleared after the move, so repeated calls build it only
		// once.
		if (!actions.isEmpty())
			return actions;

		// A stone may be placed on any empty cell
		for (int cell = board[0].nextSetBit(0); cell >= 0; cell = board[0].nextSetBit(cell + 1))
			actions.add(new Add(cell));

		// If no moves are possible, skip turn
		if (actions.isEmpty())
			actions.add(new ForcedPass());
		return actions;
	}

	@Override
	public final void applyAction(final ActionInstance ai)
	{
		// Add piece
		final int to = ai.toCell(this);
		// Every set or clear of a stone is paired with an XOR of the same hash, so the hash can be
		// rebuilt incrementally.
		hash ^= hashes[mover][to];
		board[mover].set(to);

		// Cell is no longer empty
		board[0].clear(to);

		// Push away any adjacent stones
		for (final int[] ray : topology.radials()[to])
		{
			// Only the first one or two cells of each ray matter: the neighbour and the cell it
			// would slide into.
			if (ray.length == 1)
			{
				// Adjacent stone on the edge is pushed off the board
				if (!board[0].get(ray[0]))
					pickUp(ray[0]);
			} else if (ray.length > 1)
			{
				// Adjacent stone slides one cell further if that cell is empty
				if (!board[0].get(ray[0]) && board[0].get(ray[1]))
				{
					// The owner is taken from the bitboards, because a push may move either
					// player's stone.
					int who = pickUp(ray[0]);
					putDown(who, ray[1]);
				}
			}

		}

		// The win is checked only for the mover after all pushes, so stones pushed into a line
		// count for the mover alone.
		checkWin();

		// The player hash is XORed out before the turn passes and the new mover's hash is XORed in
		// after it.
		hash ^= phashes[mover];
		advancePlayer();
		hash ^= phashes[mover];
	}

	/**
	 * Only four directions are tested, because each line is also found from its other end.
	 */
	private void checkWin()
	{
		// Eight stones on the board wins
		if (board[mover].cardinality() >= 8)
		{
			winner = mover;
			return;
		}
		// Three in a line: shift and mask twice in each direction
		final IBitBoard2D test = board[mover].deepCopy();
		// Go NW twice
		test.shiftNorthWest(context);
		// After two shift-and-mask steps a bit survives only where three of the mover's stones
		// stand in a row.
		test.and(board[mover]);
		test.shiftNorthWest(context);
		test.and(board[mover]);
		if (!test.isEmpty())
		{
			winner = mover;
			return;
		}
		final IBitBoard2D test1 = board[mover].deepCopy();
		// Go N twice
		test1.shiftNorth(context);
		test1.and(board[mover]);
		test1.shiftNorth(context);
		test1.and(board[mover]);
		if (!test1.isEmpty())
		{
			winner = mover;
			return;
		}
		final IBitBoard2D test2 = board[mover].deepCopy();
		// Go NE twice
		test2.shiftNorthEast(context);
		test2.and(board[mover]);
		test2.shiftNorthEast(context);
		test2.and(board[mover]);
		if (!test2.isEmpty())
		{
			winner = mover;
			return;
		}
		final IBitBoard2D test3 = board[mover].deepCopy();
		// Go E twice
		test3.shiftEast(context);
		test3.and(board[mover]);
		test3.shiftEast(context);
		test3.and(board[mover]);
		if (!test3.isEmpty())
		{
			winner = mover;
			return;
		}
	}

	// Remove the stone on the cell and mark the cell empty
	// Return the owner of the removed stone, or -1 if there was none
	private int pickUp(final int cell)
	{
		// Player 1 has a stone on this cell
		if (board[1].get(cell))
		{
			// XOR inverses
			hash ^= hashes[1][cell];
			// The cell is marked empty again so the sliding stone or a later move can use it.
			board[1].clear(cell);
			board[0].set(cell);
			return 1;
		}
		// Player 2 has a stone on this cell
		if (board[2].get(cell))
		{
			// XOR inverses
			hash ^= hashes[2][cell];
			board[2].clear(cell);
			board[0].set(cell);
			return 2;
		}
		// With no stone on the cell, nothing changes and -1 is returned.
		return -1;
	}

	private void putDown(final int who, final int to)
	{
		// The caller must pass a cell that is empty; this method does not check.
		hash ^= hashes[who][to];
		board[who].set(to);

		// Cell is no longer empty
		board[0].clear(to);
	}

	@Override
	public final List<Skin> skins()
	{
		final List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}

	@Override
	public final List<DrawableItem> drawables(final Object resolver)
	{
		final List<DrawableItem> drawables = super.drawables(resolver);
		for (int who = 1; who <= numPlayers; who++)
			for (int cell = board[who].nextSetBit(0); cell >= 0; cell = board[who].nextSetBit(cell + 1))
				drawables.add(new DrawableItem(cell, GoStoneSkin.key(who)));
		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		final int[] counts = new int[board.length];
		for (int who = 0; who < board.length; who++)
			if (board[who] != null)
				counts[who] = board[who].cardinality();
		return counts;
	}

	@Override
	public final void initHashes(final int pieceDim, final int boardDim, final int playerDim)
	{
		final Random r = HashGenerator.classRng(getClass());
		hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
		// Two more entries than there are players.
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
	}

	@Override
	public void nullMove()
	{
		defaultNullMove();
	}

}
