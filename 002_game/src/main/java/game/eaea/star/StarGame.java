/*
 * Plays a hex-board placement game on bitboards. board[0] holds the empty playable cells and
 * board[1..n] hold each player's stones; edge holds the cells with at most four neighbours, which
 * are never playable. The moves are placing a stone, a swap available only on the second turn, and
 * passing from then on. After numPlayers consecutive passes, each player scores every connected
 * group by the edge cells it touches. Each move updates the hash incrementally with XOR keys, and
 * evaluate finishes a copy of the game with a random playout.
 */
package game.eaea.star;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.SwapSides;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

public final class StarGame extends BaseGame
{
	private Context2D context;
	private IBitBoard2D[] board;
	private IBitBoard2D edge;

	/**
	 * For direction d, L[d] and R[d] are the two directions flanking it, wrapping round, so L[0]
	 * is 5 and R[5] is 0.
	 */
	private static final int[] L = {5, 0, 1, 2, 3, 4};
	private static final int[] R = {1, 2, 3, 4, 5, 0};

	public StarGame() {}

	@Override
	public final StarGame deepCopy()
	{
		return new StarGame(this);
	}

	public StarGame(final StarGame that)
	{
		super(that);

		// Context and edge never change after init and are shared by reference, while the stone
		// boards change with each move and are deep-copied.
		this.context = that.context;
		this.board = new IBitBoard2D[that.board.length];
		for (int who = 0 ; who < this.board.length ; ++who)
			this.board[who] = that.board[who].deepCopy();
		this.edge = that.edge;
	}

	@Override
	public final void init(
	        final Object resolver,
	        final Object json) throws FactoryException
	{
	    super.init(resolver, json);

		// Setup internal data structures
		context = new Context2D(this.topology.dimensions());
		edge = context.createBitBoard2D();

		board = new IBitBoard2D[this.numPlayers + 1];
		for (int who = 0 ; who < board.length ; who++)
			board[who] = context.createBitBoard2D();

		// Set the board state
		for (int cell : topology.liveCells())
			if (topology.neighbours()[cell].length <= 4)
				edge.set(cell);
			else board[0].set(cell);
	}

	@Override
    public final List<ActionInstance> generateActions()
	{
		// The cached list is reused until applyNthAction clears it.
		if (!actions.isEmpty())
			return actions;

		// Generate the actions
		for (int cell = board[0].nextSetBit(0) ; cell >= 0 ;
		                cell = board[0].nextSetBit(cell + 1))
			actions.add(new Add(cell));

		// After exactly one move the extra action swaps player 1's single stone; after later moves
		// it is a pass, and before any move there is no extra action.
		if (histCount == 1)
			actions.add(new SwapSides(board[1].nextSetBit(0)));
		else if (histCount > 1)
			actions.add(VoluntaryPass.CONST);

		return actions;
	}

	@Override
    public int numActions()
	{
		// This count matches generateActions: the empty cells, plus one swap or pass once any move
		// has been made.
		return board[0].cardinality() +
		       Math.min(histCount, 1);
	}

	@Override
    public void applyNthAction(final int n)
	{
		final long saveH = this.hash;

		// An index below the empty count picks the nth empty cell in the same order
		// generateActions lists them, so indices from both methods agree.
		if (n < board[0].cardinality())
			doAdd(board[0].nthSetBit(n));
		else if (histCount == 1)
			doSwap();
		else
			doPass();

		this.lastHashDelta = this.hash ^ saveH;
		this.histCount++;
		// Clearing the cache forces the next generateActions call to rebuild it for the new
		// position.
		this.actions.clear();
		this.actionHashes = null;
    }

	@Override
    public void applyActionOrIndex(
            final int n,
            final ActionInstance action)
	{
		applyNthAction(n);
	}

	@Override
	public void applyAction(final ActionInstance ai)
	{
		throw new UnsupportedOperationException(
		        this.getClass().getSimpleName() +
		        " does not support ActionInstances efficiently.  " +
		        "Call applyNthAction directly.");
	}

	private void doAdd(final int to)
	{
		// Update state
		hash ^= chashes[consecutivePasses];
		hash ^= phashes[mover];
		hash ^= hashes[mover][to];

		board[mover].set(to);
		board[0].clear(to);

		consecutivePasses = 0;
		advancePlayer();

		hash ^= phashes[mover];
		hash ^= chashes[consecutivePasses];
	}

	private void doSwap()
	{
		// Update state
		hash ^= chashes[consecutivePasses];
		hash ^= phashes[mover];

		// The swap removes the key of player 1's only stone and re-adds the same cell under the
		// current mover.
		int to = board[1].nextSetBit(0);
		hash ^= hashes[1][to];
		board[1].clear(to);

		hash ^= hashes[mover][to];
		board[mover].set(to);

		consecutivePasses = 0;
		advancePlayer();

		hash ^= phashes[mover];
		hash ^= chashes[consecutivePasses];
	}

	private void doPass()
	{
		// Update state
		hash ^= chashes[consecutivePasses];
		hash ^= phashes[mover];

		++consecutivePasses;

		// Check if the game is over
		if (consecutivePasses >= numPlayers)
			calcWinner();

		advancePlayer();

		hash ^= phashes[mover];
		hash ^= chashes[consecutivePasses];
	}

	private void calcWinner()
	{
		final int[] scores = calcScores();
		if (scores[1] > scores[2])
			winner = 1;
		else if (scores[2] > scores[1])
			winner = 2;
		else winner = -1;
	}

	private int[] calcScores()
	{
		final int[] scores = new int[numPlayers + 1];
		for (int who = 1 ; who <= numPlayers ; ++who)
		{
			final IBitBoard2D temp = board[who].deepCopy();
			// This loop takes the lowest remaining stone, grows its connected group through the
			// player's stones, and removes the group from temp. It then counts the edge cells in
			// or next to that group. A group touching 5 edge cells adds 3, while one touching 2 or
			// fewer adds 0.
			int cell = temp.trailingZeros();
			while (!temp.isEmpty())
			{
				IBitBoard2D island = context.createBitBoard2D(cell);
				BitBoard2DUtils.accreteHex(context, island, board[who]);
				temp.andNot(island);
				island = island.allHexAdjacentInclusive(context);
				island.and(edge);
				final int size = island.cardinality();
				scores[who] += Math.max(size - 2, 0);
				cell = temp.trailingZeros();
			}
		}
		return scores;
	}

	@Override
    public void evaluate()
	{
		final ThreadLocalRandom r = ThreadLocalRandom.current();

		// A playout started right after the first move performs the swap first.
		if (histCount == 1)
			doSwap();

		while (!board[0].isEmpty())
		{
			final int numActions = board[0].cardinality();
			int cell =
			        board[0].nthSetBit(
			                r.nextInt(numActions));

			// Look, from a random starting direction, for an empty
			// cell ahead whose two flanking cells both hold opponent
			// stones.  If found, the mover takes the chosen cell and
			// the opponent takes the cell ahead.
			final int off = r.nextInt(6);
			for (int i = 0 ; i < 6 ; ++i)
			{
				// This is (i + off) mod 6, so all six directions are tried once, starting from a
				// random one.
				int d = (i + off < 6) ? (i + off) : (i + off - 6);
				int fwd = topology.adjacencies()[cell][d];
				int left = topology.adjacencies()[cell][L[d]];
				int right = topology.adjacencies()[cell][R[d]];

				// Negative adjacencies are off the board. When the pattern matches, the mover and
				// the opponent each gain a stone and the turn does not pass.
				if (fwd >= 0 && left >= 0 && right >= 0 &&
				    board[0].get(fwd) &&
				    board[mover ^ 3].get(left) &&
				    board[mover ^ 3].get(right))
				{
					board[mover].set(cell);
					board[0].clear(cell);
					board[mover ^ 3].set(fwd);
					board[0].clear(fwd);
					break;
				}
			}

			// If we couldn't find one above then we pick a
			// random empty cell.  (the initially chosen one)
			if (board[0].get(cell))
			{
				board[mover].set(cell);
				board[0].clear(cell);
				// XOR with 3 swaps player 1 and player 2.
				mover ^= 3;
			}
		}

		// The playout changes the boards and mover without updating the hash.
		calcWinner();
	}

	@Override
	public final List<Skin> skins()
	{
		final List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());

		return skins;
	}

	@Override
    public final String stateDescription()
	{
		final int[] scores = calcScores();
		return super.stateDescription() +
			   "<br/>w=" + scores[1] +
		       ", b=" + scores[2];
	}

	@Override
	public final List<DrawableItem> drawables(final Object resolver)
	{
		final List<DrawableItem> drawables =
		        super.drawables(resolver);

		// Place the board items
		for (int who = 1 ; who <= numPlayers ; ++who)
		{
			for (int cell = board[who].nextSetBit(0) ; cell >= 0 ;
						    cell = board[who].nextSetBit(cell + 1))
				drawables.add(new DrawableItem(cell, GoStoneSkin.key(who)));
		}

		return drawables;
	}

	@Override
    public int[] getOwnedPieceCounts()
	{
		final int[] counts = new int[this.board.length];
		for (int who = 0 ; who < this.board.length ; ++who)
		{
			if (this.board[who] != null)
				counts[who] = this.board[who].cardinality();
		}

		return counts;
	}

	@Override
	public final void initHashes(
	        final int pieceDim,
	        final int boardDim,
	        final int playerDim)
	{
		// The generator is seeded per class, so every instance draws the same keys; chashes has
		// two more entries than players, since it is indexed by the consecutive-pass count.
		Random r = HashGenerator.classRng(this.getClass());
		this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		this.phashes = HashGenerator.hashArray1D(r, playerDim);
		this.chashes =
				HashGenerator.hashArray1D(r, playerDim + 2);
	}

	@Override
    public void nullMove()
	{
		defaultNullMove();
	}
}
