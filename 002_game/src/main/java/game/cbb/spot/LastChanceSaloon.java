/*
 * Plays a placement game in which players take turns putting a stone on any empty live cell until
 * none remain, when the winner is drawn at random. Legal moves are kept as a compact array of
 * empty cells, of which the first numEmpties entries are live. An action index is a position in
 * that array and is resolved to a cell only when the move is applied. Each move swap-removes its
 * entry, marks the board, toggles the hash, then hands the turn to the other player.
 */
package game.cbb.spot;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

/**
 * Players alternately place stones on empty cells; when the board is full the
 * winner is chosen at random.
 */
public class LastChanceSaloon extends BaseGame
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
			final LastChanceSaloon game = (LastChanceSaloon) resolver;
			// The stored index is resolved against the game's current empties, so a Drop only
			// means something for the position whose action list created it.
			return game.empties[cell()];
		}
	}

	private int[] empties;
	private int numEmpties;
	// 0 blank 1 or 2 for white and black
	private int[] board;

	public LastChanceSaloon()
	{
	}

	@Override
	public void init(final Object resolver, final Object json) throws FactoryException
	{
		super.init(resolver, json);
		final int cellCount = topology.cellCount();
		empties = new int[cellCount];
		board = new int[cellCount];

		// Only live cells become playable; slots past numEmpties stay unused.
		numEmpties = 0;
		for (final int cell : topology.liveCells())
			empties[numEmpties++] = cell;

		mover = 1;
	}

	public LastChanceSaloon(final LastChanceSaloon target)
	{
		super(target);
		board = target.board.clone();
		empties = target.empties.clone();
		numEmpties = target.numEmpties;
	}

	@Override
	public boolean isTerminal()
	{
		// Play ends once applyAction has set a winner after the last empty cell was filled.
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
		// The cached list stays valid until applyNthAction clears it, since every move reorders
		// empties by swap-removal.
		if (actions.size() > 0)
			return actions;
		for (int i = 0; i < numEmpties; i++)
			actions.add(new Drop(i));
		return actions;
	}

	@Override
	public void applyNthAction(final int n)
	{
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
		// Example: with empties [3, 5, 8] and eidx 0, cell 3 is taken and 8 moves into slot 0,
		// leaving [8, 5] live.
		final int cell = empties[eidx];
		// Decrement and transfer end of empties to removed location
		empties[eidx] = empties[--numEmpties];
		board[cell] = mover;
		// Toggling the key for this player and cell keeps the hash incremental; the same toggle
		// again would undo it.
		hash ^= hashes[mover][cell];

		// The outcome is not reproducible: the same sequence of moves can end with different
		// winners.
		if (numEmpties <= 0)
			// Board full: pick the winner at random
			if (ThreadLocalRandom.current().nextBoolean())
				winner = 1;
			else
				winner = 2;

		// Flip mover bits 01 and 10
		mover ^= 0x3;
	}

	@Override
	public LastChanceSaloon deepCopy()
	{
		return new LastChanceSaloon(this);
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
					results.add(new DrawableItem(cell, GoStoneSkin.key(board[cell])));
				default:
					break;
			}
		return results;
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
