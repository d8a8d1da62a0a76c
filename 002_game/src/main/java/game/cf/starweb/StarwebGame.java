/*
 * A stone-placement game on a hex board where cells with three or five neighbours are flagged in
 * isCorner. Players fill empty cells. After the first stone, the second player may swap sides
 * instead; after that, passes are allowed. The game ends when the board fills or after two passes
 * in a row. setWinner flood-fills the groups of each colour and scores each group by the
 * triangular number of its flagged cells. evaluate finishes the game by a random playout. The
 * move-order hooks use a precomputed symmetryMap to prune the first move and can force a swap
 * after a flagged opening.
 */
package game.cf.starweb;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.SwapSides;
import aiai.core.action.standard.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import game.StrictPlacementGame;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

public class StarwebGame extends StrictPlacementGame
{
	/**
	 * Holds 0 for an empty cell, otherwise the owning player number, 1 or 2.
	 */
	private int[] board;
	/**
	 * Maps each cell to the lowest index among its images around the centre cell, so a cell
	 * represents its class only when it maps to itself.
	 */
	private int[] symmetryMap;
	private boolean[] isCorner;
	private int lastCell;

	private boolean swapUsed;
	private boolean swapCorners;
	private boolean useSymmetry;

	/**
	 * For ray direction d, the two side directions (d+4 and d+2, mod 6) walked off each ray cell
	 * to reach the cells between rays.
	 */
	final static int[][] TURNS = new int[][]
		{
			{ 4, 2 }, { 5, 3 }, { 0, 4 }, { 1, 5 }, { 2, 0 }, { 3, 1 }
		};

	public StarwebGame()
	{
	}

	@Override
	public StarwebGame deepCopy()
	{
		return new StarwebGame(this);
	}

	public StarwebGame(final StarwebGame that)
	{
		super(that);
		// The board is cloned, but isCorner and symmetryMap stay shared arrays, since they never
		// change after init.
		this.isCorner = that.isCorner; // immutable
		this.board = that.board.clone();
		this.lastCell = that.lastCell;
		this.swapUsed = that.swapUsed;
		this.swapCorners = that.swapCorners;
		this.useSymmetry = that.useSymmetry;
		this.symmetryMap = that.symmetryMap; // immutable
	}

	@Override
	public String name()
	{
		// With no "size" key, the size comes from the first topology dimension, for example (9 +
		// 1) / 2 = 5.
		final int size = JSONUtilities.findInt(config(), "size", (topology.dimensions()[0] + 1) / 2);
		return super.name() + " (size " + size + ")";
	}

	@Override
	public String getInitialStateDescription()
	{
		return "";
	}

	@Override
	public void init(final Object resolver, final Object json) throws FactoryException
	{
		super.init(resolver, json);

		board = new int[topology.cellCount()];
		isCorner = new boolean[topology.cellCount()];
		lastCell = -1;
		for (final int cell : topology.liveCells())
		{
			isCorner[cell] = topology.neighbours()[cell].length == 3
					|| topology.neighbours()[cell].length == 5;
		}
		swapCorners = JSONUtilities.findBoolean(json, "swapCorners", false);
		useSymmetry = JSONUtilities.findBoolean(json, "useSymmetry", false);
		symmetryMap = new int[board.length];

		// The centre cell is taken as the middle index of the cell array; its six radials give the
		// ray cells at each distance.
		final int centre = board.length / 2;
		final int[][] rays = topology.radials()[centre];

		symmetryMap[centre] = centre;
		for (int dist = 0; dist < rays[0].length; ++dist)
		{
			// All six ray cells at one distance form one class and share its lowest index.
			int lowest = Integer.MAX_VALUE;
			for (int d = 0; d < 6; ++d)
				lowest = Math.min(lowest, rays[d][dist]);
			for (int d = 0; d < 6; ++d)
				symmetryMap[rays[d][dist]] = lowest;

			boolean onBoard = true;
			// Walks sideways from each ray cell in both TURNS directions, one step further each
			// pass. The cells reached at the same side distance are classed together, and the walk
			// stops once no such cell is live.
			for (int sdist = 0; onBoard; ++sdist)
			{
				onBoard = false;

				lowest = Integer.MAX_VALUE;
				for (int d = 0; d < 6; ++d)
				{
					final int rayCell = rays[d][dist];
					final int[][] srays = topology.radials()[rayCell];
					if (srays[TURNS[d][0]].length > sdist)
					{
						final int test1 = srays[TURNS[d][0]][sdist];
						if (!topology.deadCells()[test1])
						{
							lowest = Math.min(lowest, test1);
							onBoard = true;
						}
					}
					if (srays[TURNS[d][1]].length > sdist)
					{
						final int test2 = srays[TURNS[d][1]][sdist];
						if (!topology.deadCells()[test2])
						{
							lowest = Math.min(lowest, test2);
							onBoard = true;
						}
					}
				}

				for (int d = 0; d < 6; ++d)
				{
					final int rayCell = rays[d][dist];
					final int[][] srays = topology.radials()[rayCell];
					if (srays[TURNS[d][0]].length > sdist)
					{
						final int test1 = srays[TURNS[d][0]][sdist];
						if (!topology.deadCells()[test1])
							symmetryMap[test1] = lowest;
					}
					if (srays[TURNS[d][1]].length > sdist)
					{
						final int test2 = srays[TURNS[d][1]][sdist];
						if (!topology.deadCells()[test2])
							symmetryMap[test2] = lowest;
					}
				}
			}
		}
	}

	@Override
	public List<ActionInstance> generateActions()
	{
		// The action list is cached until the state changes, so indices stay stable for
		// applyNthAction.
		if (actions.isEmpty() == false)
			return actions;

		// XORing both player keys moves the turn hash from the current mover to the next player.
		final long playerChangeHash = phashes[mover] ^ phashes[peekNextPlayer()];

		for (int eidx = 0; eidx < numEmpties(); ++eidx)
		{
			final long emptyHash = hashes[mover][peekEmpties(eidx)] ^ playerChangeHash;
			actions.add(new AddFromEmpty(emptyHash, eidx));
		}

		// Swap is offered only right after the first stone. Its index is numEmpties(), which
		// numActions and swapCorners rely on.
		if (histCount == 1 && lastCell != -1)
			actions.add(new SwapSides(playerChangeHash, lastCell));
		if (histCount > 1)
			actions.add(new VoluntaryPass(playerChangeHash));

		return actions;
	}

	@Override
	public void applyActionForCell(final int cell)
	{
		// Swaps the hash key of the old pass count for that of zero, since a placement resets the
		// pass streak.
		hash ^= chashes[consecutivePasses];
		consecutivePasses = 0;
		hash ^= chashes[consecutivePasses];

		hash ^= hashes[mover][cell];
		board[cell] = mover;
		// A full board ends the game at once and scores it.
		if (numEmpties() == 0)
			setWinner(true);

		hash ^= phashes[mover];
		advancePlayer();
		hash ^= phashes[mover];

		lastCell = cell;
	}

	@Override
	public void specialMoveForIndex(final int n)
	{
		// At history length 1 the special move is the swap. It recolours the single stone from its
		// owner to the mover and moves the hash key to match.
		if (histCount == 1)
		{
			hash ^= hashes[lastPlayer][lastCell];
			board[lastCell] = mover;
			hash ^= hashes[mover][lastCell];
			swapUsed = true;
		}
		else
		{
			hash ^= chashes[consecutivePasses];
			++consecutivePasses;
			hash ^= chashes[consecutivePasses];
			// A second pass in a row ends the game.
			if (consecutivePasses >= 2)
				setWinner(true);
		}

		hash ^= phashes[mover];
		advancePlayer();
		hash ^= phashes[mover];
	}

	@Override
	public int numActions()
	{
		// These counts must match generateActions: no extra move on the first turn, or when no
		// stone has been placed yet, otherwise one swap or pass after the empties.
		if (isTerminal())
			return 0;
		if (histCount == 0)
			return numEmpties();
		if (histCount == 1 && lastCell == -1)
			return numEmpties();
		return numEmpties() + 1;
	}

	/**
	 *
	 * @return { 0, W, B }
	 */
	private int[] setWinner(final boolean updateWinner)
	{
		final int[] cellGroups = new int[board.length];
		// Sized at the whole board, so one group may hold every cell.
		final int[] stack = new int[board.length];
		final int[] scores = new int[numPlayers + 1];

		int groupId = 1;
		for (final int cell : topology.liveCells())
		{
			// Skips empty cells and cells already labelled, so each group is scored once, from its
			// first live cell.
			if (board[cell] == 0 || cellGroups[cell] != 0)
				continue;

			int top = 0;
			stack[top++] = cell;

			cellGroups[cell] = groupId;
			int groupCols = 0;
			if (isCorner[cell])
				++groupCols;

			for (int ptr = 0; ptr < top; ++ptr)
			{
				final int next = stack[ptr];
				for (final int ncell : topology.neighbours()[next])
				{
					if (board[ncell] == board[cell] && cellGroups[ncell] == 0)
					{
						cellGroups[ncell] = groupId;
						stack[top++] = ncell;
						if (isCorner[ncell])
							++groupCols;
					}
				}
			}

			// A group holding 3 flagged cells adds 3 * 4 / 2 = 6 to its owner.
			scores[board[cell]] += (groupCols * (groupCols + 1)) / 2;
			++groupId;
		}

		// Keeps any winner already set. On a tie, player 1 wins when the swap was used, otherwise
		// player 2.
		if (updateWinner && this.winner == 0)
		{
			if (scores[1] > scores[2])
				this.winner = 1;
			else if (scores[2] > scores[1])
				this.winner = 2;
			else
				this.winner = swapUsed ? 1 : 2;
		}

		return scores;
	}

	@Override
	public void applyActionOrIndex(final int n, final ActionInstance action)
	{
		applyNthAction(n);
	}

	@Override
	public void applyAction(final ActionInstance ai)
	{
		throw new UnsupportedOperationException(getClass().getSimpleName()
				+ " does not support ActionInstances efficiently.  Call applyNthAction directly.");
	}

	@Override
	public List<DrawableItem> drawables(final Object resolver)
	{
		final List<DrawableItem> results = super.drawables(resolver);
		for (int cell = 0; cell < board.length; ++cell)
		{
			if (board[cell] != 0)
			{
				final int cellDrawIdx = cell;
				results.add(new DrawableItem(cellDrawIdx, GoStoneSkin.key(board[cell])));
			}
		}
		return results;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		return super.countPieces(board);
	}

	@Override
	public String stateDescription()
	{
		final int[] scores = setWinner(false);
		return super.stateDescription() + "\n" + "White: " + scores[1] + "\n" + "Black: " + scores[2];
	}

	@Override
	public List<Skin> skins()
	{
		final List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}

	private final static int[] L = new int[] { 5, 0, 1, 2, 3, 4 };
	private final static int[] R = new int[] { 1, 2, 3, 4, 5, 0 };

	/**
	 * Returns the owner of the neighbour in direction d, or 0 when there is no neighbour (negative
	 * adjacency).
	 */
	private int getOwn(final int cell, final int d)
	{
		final int ncell = topology.adjacencies()[cell][d];
		return (ncell >= 0) ? board[ncell] : 0;
	}

	@Override
	public void evaluate()
	{
		// The empties list is not updated during the playout, so cells already filled as a reply
		// are skipped.
		for (final int eidx : FastMaths.randomPermutation(ThreadLocalRandom.current(), numEmpties()))
		{
			final int cell = peekEmpties(eidx);
			if (board[cell] != 0)
				continue;
			for (final int d : FastMaths.randomPermutation(ThreadLocalRandom.current(), 6))
			{
				final int owner = getOwn(cell, L[d]);
				final int ncell = topology.adjacencies()[cell][d];
				// If the two neighbours either side of direction d (L and R) belong to the same
				// player and the cell in direction d is empty, the mover takes this cell and the
				// opponent takes that one. The mover is left unchanged because each side placed
				// one stone.
				if (ncell >= 0 && owner > 0 && (getOwn(cell, R[d]) & owner) != 0 && board[ncell] == 0)
				{
					board[cell] = mover;
					// XOR with 3 swaps players 1 and 2.
					board[ncell] = mover ^ 3;
					break;
				}
			}
			if (board[cell] == 0)
			{
				board[cell] = mover;
				mover ^= 3;
			}
		}

		setWinner(true);
	}

	@Override
	public int[] recommendedMoveOrder(final int searchPlayer, final int maxDepth, final int currentDepth,
			final int numVisits)
	{
		switch (histCount)
		{
			case 0:
				return reduceBySymmetry(searchPlayer, maxDepth, currentDepth, numVisits);
			case 1:
				return swapCorners(searchPlayer, maxDepth, currentDepth, numVisits);
			default:
				return super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
		}
	}

	private int[] swapCorners(final int searchPlayer, final int maxDepth, final int currentDepth, final int numVisits)
	{
		// After a first stone on a flagged cell, the swap index is the only move recommended.
		if (swapCorners && lastCell != -1 && isCorner[lastCell])
			return new int[] { numEmpties() }; // swap
		return super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
	}

	private int[] reduceBySymmetry(final int searchPlayer, final int maxDepth, final int currentDepth,
			final int numVisits)
	{
		if (!useSymmetry)
			return super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);

		// At history length 0 every action index is an empty cell.
		final int[] base = FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
		int oidx = 0;
		// Partitions in place: cells that are not their class's representative are swapped to the
		// shrinking tail, and the random prefix of representatives is returned.
		for (int bot = base.length; oidx < bot; )
		{
			final int mv = base[oidx];
			final int cell = peekEmpties(mv);
			final boolean isBad = (symmetryMap[cell] != cell);
			if (isBad)
			{
				--bot;
				final int temp = base[bot];
				base[bot] = base[oidx];
				base[oidx] = temp;
			}
			else
				++oidx;
		}
		return Arrays.copyOf(base, oidx);
	}
}
