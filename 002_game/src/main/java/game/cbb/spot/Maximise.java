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
 * Players alternately place stones on empty cells. Each stone scores the sum of
 * its grid coordinates plus two. When the board is full the higher score wins;
 * equal scores are a draw.
 */
public class Maximise extends BaseGame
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
			final Maximise game = (Maximise) resolver;
			// The action holds an index into empties; it is only valid until the next move
			// reorders the array.
			return game.empties[cell()];
		}
	}

	private int[] empties;
	private int numEmpties;
	// 0 blank 1 or 2 for white and black
	private int[] board;
	private int[] scores;

	public Maximise()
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

		mover = 1;
	}

	public Maximise(final Maximise target)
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

		// Score the sum of the grid coordinates plus two
		final int[] coords = topology.getCell(cell).gridPos;
		// The score is the sum of the coordinates plus two; e.g. (0,0) scores 2 and (3,4) scores
		// 9.
		scores[mover] += coords[0] + coords[1] + 2;

		// Board full: the higher total wins; equal totals give -1, a draw.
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
	public Maximise deepCopy()
	{
		return new Maximise(this);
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
					// Falls through to the default break, which does nothing more.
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
