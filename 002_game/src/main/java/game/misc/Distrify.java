/*
 * Plays a connection game on GroupGame's per-cell owner array, where 0 marks an empty cell and
 * merge keeps stone groups in cellGroups. A turn may place one or two stones. A first placement
 * with the hasNext flag sets lastCell and keeps the same mover; the second placement or a
 * VoluntaryPass ends the turn through advancePlayer, which clears lastCell. generateActions
 * rejects cells that would complete a crosscut, lie diagonally next to lastCell, or form three in
 * a row on the second placement. WHITE wins by joining the left and right regions, and BLACK by
 * joining top and bottom.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.GroupGame;

import java.util.List;

import world.piece.skin.GoStoneSkin;

public class Distrify extends GroupGame
{
	/**
	 * Cell of this turn's first stone, or -1; while set, its key under hashes[0] is in the hash,
	 * and advancePlayer clears both.
	 */
	int				lastCell;

	private static final int	NW	= 0;
	private static final int	N	= 1;
	private static final int	NE	= 2;
	private static final int	E	= 3;
	private static final int	SE	= 4;
	private static final int	S	= 5;
	private static final int	SW	= 6;
	private static final int	W	= 7;

	/**
	 * Maps each direction to its opposite; the 0 in the fifth slot is NW.
	 */
	private static final int[]	OPP	= new int[]
									{
			SE, S, SW, W,
			0, N, NE, E };


	/**
	 * Placement that records whether the same player may place a second stone afterwards.
	 */
	private static final class AddWithFlag extends Add
	{
		private final boolean hasNext;

		public AddWithFlag(int cell, boolean hasNext)
		{
			super(cell);
			this.hasNext = hasNext;
		}

		boolean hasNext()
		{
			return hasNext;
		}
	}

	public Distrify()
	{
	}

	@Override
	public void init(Object g, Object opts) throws FactoryException
	{
		super.init(g, opts);
		this.lastCell = -1;
		this.maxMoves = 121;
	}

	public Distrify(Distrify src)
	{
		super(src);
		this.lastCell = src.lastCell;
	}

	/**
	 * True when both orthogonal neighbours o1 and o2 are the opponent's and the diagonal dia
	 * between them is the mover's. Only dia is checked for -1, so neighbours[o1] and
	 * neighbours[o2] must exist whenever dia does.
	 */
	private boolean isCrosscut(int[] neighbours, int o1, int o2, int dia)
	{
		if (neighbours[dia] < 0)
		{
			return false;
		}
		if (board[neighbours[o1]] == (mover ^ 0x3)
				&& board[neighbours[o2]] == (mover ^ 0x3)
				&& board[neighbours[dia]] == mover)
		{
			return true;
		}
		return false;
	}

	@Override
	public List<ActionInstance> generateActions()
	{
		if (!actions.isEmpty())
		{
			return actions;
		}
		for (int cell = 0; cell < this.board.length; cell++)
		{
			if (board[cell] != 0)
			{
				continue;
			}
			int[] neighbours = topology.adjacencies()[cell];
			if (isCrosscut(neighbours, N, W, NW))
			{
				continue;
			}
			if (isCrosscut(neighbours, N, E, NE))
			{
				continue;
			}
			if (isCrosscut(neighbours, S, W, SW))
			{
				continue;
			}
			if (isCrosscut(neighbours, S, E, SE))
			{
				continue;
			}
			// On the second placement, cells diagonally adjacent to the first are excluded.
			if (lastCell >= 0)
			{
				if (neighbours[NW] == lastCell
						|| neighbours[NE] == lastCell
						|| neighbours[SW] == lastCell
						|| neighbours[SE] == lastCell)
				{
					continue;
				}
			}
			// does this placement form three in a row with the mover's pieces?
			boolean isTrip = false;
			for (int d = NW; d <= W; d++)
			{
				int ncell = neighbours[d];
				if (ncell < 0)
				{
					continue;
				}
				if (board[ncell] != (mover))
				{
					continue;
				}
				// Three in a row with this cell at one end: an own neighbour in d followed by
				// another own stone beyond it.
				ncell = topology.adjacencies()[ncell][d];
				if (ncell >= 0 && board[ncell] == mover)
				{
					isTrip = true;
					break;
				}
				// The middle case, with own stones on both sides, is tested only for d below its
				// opposite, so each pair is checked once; e.g. d = N checks S, while d = S skips
				// because OPP[S] = N is smaller.
				if (d > OPP[d])
				{
					continue;
				}
				ncell = neighbours[OPP[d]];
				if (ncell < 0)
				{
					continue;
				}
				if (board[ncell] == mover)
				{
					isTrip = true;
					break;
				}
			}
			if (isTrip && lastCell >= 0)
			{
				continue; // cannot do two triples
			}
			// Only a first placement that is not a triple and is not the game's first move lets
			// the same player place again.
			boolean flag = (lastCell < 0) && !isTrip && histCount > 0;
			ActionInstance ai;
			ai = new AddWithFlag(cell, flag);
			actions.add(ai);
		}
		// With no legal cell the mover is forced to pass; a voluntary pass is offered only after a
		// first placement.
		if (actions.size() == 0)
		{
			actions.add(new ForcedPass());
		}
		else if (lastCell >= 0)
		{
			// allow the player to end the turn after the first placement
			actions.add(new VoluntaryPass());
		}
		return actions;
	}

	@Override
	public void applyAction(ActionInstance ai)
	{
		if (ai.isPass())
		{
			advancePlayer();
			return;
		}
		AddWithFlag add = (AddWithFlag) ai;
		int cell = add.cell();
		board[cell] = mover;
		hash ^= hashes[mover][cell];
		merge(cell);
		checkWin(mover);
		// A flagged first placement keeps the turn and marks lastCell in the hash; any other
		// placement passes the turn.
		if (lastCell < 0 && add.hasNext())
		{
			lastCell = cell;
			hash ^= hashes[0][lastCell];
		}
		else
		{
			advancePlayer();
		}
	}

	@Override
	protected void advancePlayer()
	{
		hash ^= phashes[mover];
		mover ^= 0x3;
		hash ^= phashes[mover];
		// Removes the mid-turn marker and its hash key so the next player starts a fresh turn.
		if (lastCell >= 0)
		{
			hash ^= hashes[0][lastCell];
			lastCell = -1;
		}
	}

	@Override
	public Distrify deepCopy()
	{
		return new Distrify(this);
	}

	@Override
	public List<DrawableItem> drawables(Object aspect)
	{
		List<DrawableItem> results = super.drawables(aspect);
		for (int cell : topology.liveCells())
		{
			int owner = board[cell];
			if (owner != 0)
			{
				results.add(new DrawableItem(cell, GoStoneSkin.key(owner)));
			}
		}
		return results;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		return super.countPieces(board);
	}

	private boolean checkWin(int player)
	{
		// Skips the search while histCount is below twice the smaller board side minus two; e.g. a
		// smaller side of 6 gives 10.
		if (this.histCount < Math.min(topology.dimensions()[0], topology
				.dimensions()[1]) * 2 - 2)
		{
			return false;
		}
		int[] start, end;
		if (player == WHITE)
		{
			start = topology.namedRegions().get("left").cellIds;
			end = topology.namedRegions().get("right").cellIds;
		}
		else
		{
			start = topology.namedRegions().get("top").cellIds;
			end = topology.namedRegions().get("bottom").cellIds;
		}
		// Marks each group touching the start region, then wins on any own stone in the end region
		// whose group is marked; sizing by nextId + 1 covers every group id.
		boolean[] hits = new boolean[nextId + 1];
		for (int s : start)
		{
			if (board[s] == player)
			{
				hits[cellGroups[s]] = true;
			}
		}
		for (int e : end)
		{
			if (board[e] == player && hits[cellGroups[e]])
			{
				winner = player;
				return true;
			}
		}
		return false;
	}

	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}

	@Override
	public void nullMove()
	{
		// Passes the turn, which also clears lastCell, then counts the move and drops the cached
		// actions.
		advancePlayer();
		this.histCount++;
		resetActions();
	}
}
