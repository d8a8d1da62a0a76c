/*
 * Plays Ataxx on bitboards: board[1] and board[2] hold each player's pieces, and index 0 is
 * unused. A move either adds a piece on an empty neighbour of one of the mover's pieces, or moves
 * a piece to an empty cell listed in JUMPS, and then converts every adjacent opposing piece. init
 * must run first, because it builds the boards, the four starting pieces and JUMPS.
 * generateActions caches its move list until applyActionOrIndex changes the board and clears it,
 * and every board change XORs the matching keys into the inherited hash.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;

import world.piece.skin.GoStoneSkin;

public final class Ataxx extends BaseGame implements MinimaxGame
{
	private int[][] JUMPS;
	private Context2D context;
	private IBitBoard2D[] board;

	public Ataxx()
	{
		// empty
	}

	@Override
	public final Ataxx deepCopy()
	{
		return new Ataxx(this);
	}

	public Ataxx(Ataxx that)
	{
		super(that);
		context = that.context;
		// Each copy gets its own piece boards, but context and JUMPS are shared, since they depend
		// only on the topology.
		board = new IBitBoard2D[] { null, that.board[1].deepCopy(), that.board[2].deepCopy() };
		JUMPS = that.JUMPS;
	}

	@Override
	public final void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);

		context = new Context2D(topology.dimensions());
		board = new IBitBoard2D[] { null, context.createBitBoard2D(), context.createBitBoard2D() };

		// The starting pieces sit at opposite corners, taking cells as row-major with cols per
		// row. With 7 columns and 49 cells, player 1 starts on cells 0 and 48 and player 2 on
		// cells 6 and 42.
		int cols = topology.dimensions()[0];

		board[1].set(0);
		board[1].set(topology.cellCount() - 1);
		board[2].set(cols - 1);
		board[2].set(topology.cellCount() - cols);

		// Cells that are not live keep a null entry.
		this.JUMPS = new int[topology.cellCount()][];

		for (final int cell : topology.liveCells())
		{
			// Expands a one-cell board with allAdjacentInclusive and then allAdjacent, and lists
			// the set cells of the result in ascending order as the Translate targets from that
			// cell.
			IBitBoard2D temp = context.createBitBoard2D(cell);
			temp = temp.allAdjacentInclusive(context);
			temp = temp.allAdjacent(context);
			JUMPS[cell] = new int[temp.cardinality()];
			int idx = 0;

			for (int ncell = temp.nextSetBit(0); ncell >= 0; ncell = temp.nextSetBit(ncell + 1))
			{
				JUMPS[cell][idx++] = ncell;
			}
		}
	}

	@Override
	public final List<ActionInstance> generateActions()
	{
		// A non-empty list is the cached result for the current position.
		if (!actions.isEmpty()) return actions;

		// The empty cells are the complement of the union of both players' boards.
		final IBitBoard2D empties = board[1].deepCopy();
		empties.or(board[2]);
		empties.flip(context);

		for (int from = board[mover].nextSetBit(0); from >= 0; from = board[mover].nextSetBit(from + 1))
		{
			for (final int to : topology.neighbours()[from])
			{
				if (empties.get(to))
				{
					actions.add(new Add(to));
				}
			}
		}

		for (int from = board[mover].nextSetBit(0); from >= 0; from = board[mover].nextSetBit(from + 1))
		{
			for (final int to : JUMPS[from])
			{
				if (empties.get(to))
				{
					actions.add(new Translate(from, to));
				}
			}
		}

		// With no Add or Translate available, the only action is a forced pass, so the list is
		// never empty.
		if (actions.isEmpty())
		{
			actions.add(new ForcedPass());
		}

		return actions;
	}

	@Override
	public void applyActionOrIndex(final int n, final ActionInstance action)
	{
		final long oldHash = hash;

		applyAction(action);

		++histCount;
		lastHashDelta = oldHash ^ hash;
		// generateActions reuses any non-empty action list, so the cache has to be reset after the
		// board changes.
		resetActions();
	}

	@Override
	public final void applyAction(final ActionInstance ai)
	{
		// The keys for the pass count and the mover are removed here and added back for the new
		// values after advancePlayer. This keeps both values folded into the hash.
		hash ^= chashes[consecutivePasses];
		hash ^= phashes[mover];

		if (ai.isPass())
		{
			++consecutivePasses;

			// Once every player has passed in a row, the winner is decided by piece count.
			if (consecutivePasses >= numPlayers)
			{
				checkWinner();
			}
		}
		else if (ai.idx() == Add.IDX)
		{
			final int to = ai.toCell(this);

			board[mover].set(to);

			hash ^= hashes[mover][to];

			convert(to);

			consecutivePasses = 0;
		}
		else
		{
			final int from = ai.fromCell(this);
			final int to = ai.toCell(this);

			// A Translate vacates its source cell. An Add keeps all existing pieces.
			board[mover].clear(from);

			hash ^= hashes[mover][from];

			board[mover].set(to);

			hash ^= hashes[mover][to];

			convert(to);
			consecutivePasses = 0;
		}

		advancePlayer();

		hash ^= phashes[mover];
		hash ^= chashes[consecutivePasses];
	}

	private void convert(final int to)
	{
		for (final int cell : topology.neighbours()[to])
		{
			// mover ^ 3 maps 1 to 2 and 2 to 1, so this is the opponent's board. Each captured
			// piece is XORed out of the opponent's keys and into the mover's.
			if (board[mover ^ 3].get(cell))
			{
				board[mover ^ 3].clear(cell);

				hash ^= hashes[mover ^ 3][cell];

				board[mover].set(cell);

				hash ^= hashes[mover][cell];
			}
		}

		// Wiping out the opponent ends the game at once with the mover as winner.
		if (board[mover ^ 3].cardinality() == 0)
		{
			winner = mover;
		}
	}

	private final void checkWinner()
	{
		final int val = board[1].cardinality() - board[2].cardinality();

		if (val > 0)
		{
			winner = 1;
		}
		else if (val == 0)
		{
			// A draw is recorded as -1, which keeps it apart from a winner of 0.
			winner = -1;
		}
		else
		{
			winner = 2;
		}
	}

	@Override
	public final List<Skin> skins()
	{
		final List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());

		return skins;
	}

	@Override
	public final List<DrawableItem> drawables(Object resolver)
	{
		final List<DrawableItem> drawables = super.drawables(resolver);

		// Draws one stone per occupied cell, with a skin key chosen by the owning player.
		for (int who = 1; who <= numPlayers; ++who)
		{
			for (int cell = board[who].nextSetBit(0); cell >= 0; cell = board[who].nextSetBit(cell + 1))
			{
				drawables.add(new DrawableItem(cell, GoStoneSkin.key(who)));
			}
		}

		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		final int[] count = new int[numPlayers + 1];

		for (int who = 1; who <= numPlayers; ++who)
		{
			count[who] = board[who].cardinality();
		}

		return count;
	}

	@Override
	public final void nullMove()
	{
		defaultNullMove();
	}

	@Override
	public boolean isStable()
	{
		return true;
	}

	@Override
	public boolean isHeuristic()
	{
		return true;
	}

	@Override
	public int[] calcHeuristics()
	{
		// The score is just each player's piece count, so it matches getOwnedPieceCounts.
		int[] scores = new int[numPlayers + 1];

		for (int who = 1; who <= numPlayers; ++who)
		{
			scores[who] = board[who].cardinality();
		}

		return scores;
	}
}
