/*
 * Plays a placement game where each stone takes its empty neighbours out of play as forbidden
 * cells, and the player who takes the last available cell wins. Playable cells are kept in a
 * compact empties array; actions carry an index into it, and applyNthAction maps that index to an
 * empties slot, stepping over the centre cell on the very first move. Each move swap-removes the
 * chosen cell and every still-empty neighbour, so the cached action list must be rebuilt
 * afterwards. isTerminal regenerates actions and, finding none, awards the game to the player who
 * moved last.
 */
package game.cbb.spot;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import world.piece.skin.GoStoneSkin;

/**
 * Players alternately place stones on empty cells; the neighbours of each
 * placed stone become forbidden. The first move may not be on the centre cell.
 * The player who makes the last move wins.
 */
public class Spot extends BaseGame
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
			final Spot game = (Spot) resolver;
			return game.empties[cell()];
		}
	}

	int[] empties;
	int numEmpties;
	// 0 blank, -1 forbidden, 1 or 2 for the player who placed the stone
	int[] board;

	public Spot()
	{
	}

	@Override
	public void init(final Object resolver, final Object json) throws FactoryException
	{
		super.init(resolver, json);
		final int cellCount = topology.cellCount();
		empties = new int[cellCount];
		board = new int[cellCount];

		// Fill in live cells
		numEmpties = 0;
		for (final int cell : topology.liveCells())
			empties[numEmpties++] = cell;

		mover = 1;
	}

	public Spot(final Spot target)
	{
		super(target);
		board = Arrays.copyOf(target.board, target.board.length);
		empties = Arrays.copyOf(target.empties, target.empties.length);
		numEmpties = target.numEmpties;
	}

	@Override
	public boolean isTerminal()
	{
		// Filling the action cache here means a position with no moves gets its winner set as a
		// side effect; mover ^ 0x3 is the player who just moved.
		generateActions();
		if (actions.size() == 0)
			winner = mover ^ 0x3;
		if (winner > 0)
			return true;
		return false;
	}

	@Override
	public int numActions()
	{
		// On the first move the centre cell is left out, so one fewer action is offered.
		return histCount == 0 ? numEmpties - 1 : numEmpties;
	}

	@Override
	public List<ActionInstance> generateActions()
	{
		if (actions.size() > 0)
			return actions;
		if (histCount == 0)
		{
			for (int i = 0; i < numEmpties; i++)
			{
				final int cell = empties[i];
				// The centre is taken as cellCount / 2, for example cell 4 on a 3x3 board.
				if (cell != topology.cellCount() / 2)
					actions.add(new Drop(i));
			}
		}
		else
			for (int i = 0; i < numEmpties; i++)
				actions.add(new Drop(i));
		return actions;
	}

	@Override
	public void applyNthAction(final int n)
	{
		// Example: on a 3x3 board with empties 0..8, Drop(4) is skipped, so action 4 is Drop(5)
		// and idx 4 becomes 5; this relies on the centre sitting at empties index numEmpties / 2.
		int idx = n;
		// Skip over the centre cell, which is excluded from the first move
		if (histCount == 0 && idx >= numEmpties / 2)
			idx++;
		applyAction(idx);
		histCount++;
		// Clearing is required because swap-removals reorder empties, so old action indices would
		// point at different cells.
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
		// Row 0 is used for every stone, so the hash records which cells hold stones but not their
		// owner, and forbidden cells do not change it.
		hash ^= hashes[0][cell];

		// Flag neighbours impassible
		for (final int ncell : topology.neighbours()[cell])
		{
			// Neighbours already occupied or forbidden are no longer in empties, so the search
			// returns -1 and they are left as they are.
			final int nidx = findInEmpties(ncell);
			if (nidx >= 0)
			{
				empties[nidx] = empties[--numEmpties];
				board[ncell] = -1;
			}
		}

		// Reaching zero here means this move used up the last playable cell, so the mover wins.
		if (numEmpties <= 0)
			winner = mover;

		// Flip mover bits 01 and 10
		mover ^= 0x3;
	}

	// A cell's index in empties never exceeds the cell itself
	private final int findInEmpties(final int cell)
	{
		// Swap-removal only moves entries to lower slots, so once a cell's index is at most the
		// cell value it stays so, and the scan can start at min(cell, numEmpties - 1) and go down.
		for (int i = Math.min(cell, numEmpties - 1); i >= 0; i--)
			if (empties[i] == cell)
				return i;
		return -1;
	}

	@Override
	public String getPlayerName(final int playerId)
	{
		return "Player " + playerId;
	}

	@Override
	public Spot deepCopy()
	{
		return new Spot(this);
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
		final Drawer drawer = (Drawer) resolver;
		for (final int cell : topology.liveCells())
			switch (board[cell])
			{
				case -1:
					// Forbidden cells are drawn as a red x image cached under the key x.
					drawText(results, drawer, "x", "x", cell, Colours.RED.getColour(), drawer.cellSize(),
							drawer.cellSize());
					break;
				case 1:
				case 2:
					// Every stone uses the player 2 key, so both players' stones are drawn alike.
					results.add(new DrawableItem(cell, GoStoneSkin.key(2)));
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

	private final static void drawText(final List<DrawableItem> result, final Drawer drawer, final String text,
			final String key, final int cell, final Color colour, final int w, final int h)
	{
		// The text image is built once per drawer and then reused by key, offset by minus half its
		// width and height.
		if (!drawer.containsKey(key))
		{
			final BufferedImage bi = FontUtilities.createTextImage(text, 1.0, colour, w, h);
			drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 0x10, bi));
		}
		result.add(new DrawableItem(cell, key));
	}

	@Override
	public void nullMove()
	{
		defaultNullMove();
	}
}
