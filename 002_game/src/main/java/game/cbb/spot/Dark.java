package game.cbb.spot;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.List;

import world.piece.skin.GoStoneSkin;

/**
 * Players alternately place stones on empty cells. A stone placed on a cell
 * whose grid coordinates are both odd or both even scores one point. When the
 * board is full the higher score wins; equal scores are a draw.
 */
public class Dark extends BaseGame
{
	private static final class Drop extends Add
	{
		public Drop(final int cell)
		{
			super(cell);
		}

		@Override
		public int toCell(final Domain resolver)
		{
			final Dark game = (Dark) resolver;
			// The action holds an index into empties, not a cell, so it resolves against the
			// current empties array. It goes stale once the array changes.
			return game.empties[cell()];
		}
	}

	private int[] empties;
	private int numEmpties;
	// 0 blank 1 or 2 for white and black
	private int[] board;
	private int[] scores;

	public Dark()
	{
	}

	@Override
	public void init(final Object resolver, final Object json) throws FactoryException
	{
		super.init(resolver, json);
		final int cellCount = topology.cellCount();
		empties = new int[cellCount];
		board = new int[cellCount];
		scores = new int[numPlayers + 1];

		// Fill in live cells
		numEmpties = 0;
		// Only live cells become playable; dead cells never enter empties.
		for (final int cell : topology.liveCells())
			empties[numEmpties++] = cell;

		// Play starts with player 1, and the two-player mover flip below relies on it.
		mover = 1;
	}

	public Dark(final Dark target)
	{
		super(target);
		board = target.board.clone();
		empties = target.empties.clone();
		scores = target.scores.clone();
		numEmpties = target.numEmpties;
	}

	@Override
	public boolean isTerminal()
	{
		// A draw sets winner to -1, which is non-zero, so it also ends the game.
		if (winner != 0)
			return true;
		return false;
	}

	@Override
	public int numActions()
	{
		return numEmpties;
	}

	@Override
	public List<ActionInstance> generateActions()
	{
		if (actions.size() > 0)
			return actions;
		for (int i = 0; i < numEmpties; i++)
			actions.add(new Drop(i));
		return actions;
	}

	@Override
	public void applyNthAction(final int n)
	{
		// The index must be below numEmpties; it indexes empties, not cells.
		applyAction(n);
		histCount++;
		actions.clear();
		actionHashes = null;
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

	private void applyAction(final int eidx)
	{
		final int cell = empties[eidx];
		// Decrement and transfer end of empties to removed location
		empties[eidx] = empties[--numEmpties];
		board[cell] = mover;
		hash ^= hashes[mover][cell];

		// Check if we are on a diagonal (meaning if the x and y are both odd or
		// both even, we add one to the score)
		final int[] coords = topology.getCell(cell).gridPos;
		// The parity rule, e.g. (2,4) and (1,3) score while (1,2) does not.
		if ((coords[0] & 1) == (coords[1] & 1))
			scores[mover]++;

		// Board full: the higher score wins; equal scores give -1, a draw.
		if (numEmpties <= 0)
			// Board full: higher score wins, otherwise a draw
			if (scores[1] > scores[2])
				winner = 1;
			else if (scores[2] > scores[1])
				winner = 2;
			else
				winner = -1;

		// Flip mover bits 01 and 10
		mover ^= 0x3;
	}

	@Override
	public Dark deepCopy()
	{
		return new Dark(this);
	}

	@Override
	public List<Skin> skins()
	{
		final List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}

	@Override
	public List<DrawableItem> drawables(final Object resolver)
	{
		final List<DrawableItem> results = super.drawables(resolver);
		for (final int cell : topology.liveCells())
			switch (board[cell])
			{
				case 1:
				case 2:
					// Cases 1 and 2 fall through to the default break, which does nothing more.
					results.add(new DrawableItem(cell, GoStoneSkin.key(board[cell])));
				default:
					break;
			}
		return results;
	}

	@Override
	public String stateDescription()
	{
		return super.stateDescription() + "\nWhite: " + scores[1] + " points" + "\nBlack: " + scores[2] + " points";
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		return super.countPieces(board);
	}

	@Override
	public void nullMove()
	{
		defaultNullMove();
	}
}
