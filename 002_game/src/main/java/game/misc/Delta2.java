/*
 * Plays a placement-then-slide game on a bitboard grid, where slides cover at least two cells. The
 * phase comes from histCount: moves 0 and 1 add a stone, move 2 slides, move 3 may add or slide,
 * and later moves slide. A slide drops a new stone on the cell just behind its destination while
 * the mover has fewer than nine stones. From nine stones on, applyAction keeps the same mover, and
 * generateActions offers only Follow moves that bring another own stone onto that cell.
 * doLineTests gives the game to the mover on four in a row, and isTerminal gives it to the
 * opponent when the mover has no action.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;

import world.piece.skin.GoStoneSkin;

public final class Delta2 extends BaseGame
{

	/**
	 * One stone set per player, indexed by the player constants; only the WHITE and BLACK slots
	 * are filled.
	 */
	private IBitBoard2D[] board;
	private Context2D context;
	/**
	 * Cell a Follow move must fill, or -1 when no relocation is pending; while set, its key under
	 * hashes[0] is in the hash.
	 */
	private int relocateCell;
	/**
	 * Destination of the slide that started the relocation, excluded as a Follow source; -1 when
	 * none, with its hashes[0] key in the hash while set.
	 */
	private int generatingCell;

	/**
	 * Slide that also records via, the cell passed just before the destination, where applyAction
	 * either adds a stone or requests a relocation.
	 */
	private static final class MoveVia extends Translate
	{
		final int via;

		public MoveVia(int from, int to, int via)
		{
			super(from, to);
			this.via = via;
		}
	}

	/**
	 * Relocation made by the same player right after a slide; the leading dots in its notation
	 * mark it as the second half of the turn.
	 */
	private static final class Follow extends Translate
	{
		public Follow(int from, int to)
		{
			super(from, to);
		}

		@Override
		public String notation(Domain gr)
		{
			return "..." + super.notation(gr);
		}
	}

	public Delta2()
	{
	}

	@Override
	public Delta2 deepCopy()
	{
		return new Delta2(this);
	}

	@Override
	public final void init(Object parms, Object opts) throws FactoryException
	{
		super.init(parms, opts);
		context = new Context2D(topology.dimensions());
		board = new IBitBoard2D[3];
		board[BaseGame.WHITE] = context.createBitBoard2D();
		board[BaseGame.BLACK] = context.createBitBoard2D();
	}

	public Delta2(Delta2 src)
	{
		super(src);
		// The context is shared, while both bitboards are deep-copied so moves on the copy leave
		// the source untouched.
		this.context = src.context;
		this.board = new IBitBoard2D[3];
		this.board[BaseGame.WHITE] = src.board[BaseGame.WHITE].deepCopy();
		this.board[BaseGame.BLACK] = src.board[BaseGame.BLACK].deepCopy();
		this.relocateCell = src.relocateCell;
		this.generatingCell = src.generatingCell;
	}

	@Override
	public final boolean isTerminal()
	{
		// Generating here fills the action cache as a side effect; an empty list hands the win to
		// the opponent, mover ^ 3.
		if (winner == 0)
		{
			generateActions();
			if (actions.size() == 0)
			{
				winner = mover ^ 3;
			}
		}
		if (winner != 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public final String stateDescription()
	{
		if (isTerminal())
		{
			return super.stateDescription();
		}
		StringBuilder sb = new StringBuilder();
		sb.append(mover == BaseGame.WHITE ? "White to " : "Black to ");
		if (histCount == 0 || histCount == 1)
		{
			sb.append("add a piece");
		}
		else if (histCount == 2)
		{
			sb.append("move (and add)");
		}
		else if (histCount == 3)
		{
			sb.append("move or add a piece");
		}
		else
		{
			if (relocateCell >= 0)
			{
				sb.append("shift a piece to "
						+ topology.cellToDescription(relocateCell));
			}
			else
			{
				// Nine or more stones means the next slide starts a relocation instead of adding a
				// stone.
				int count = board[mover].cardinality();
				if (count >= 9)
				{
					sb.append("move (then shift)");
				}
				else
				{
					sb.append("move (and add)");
				}
			}
		}
		return sb.toString();
	}

	@Override
	public final List<ActionInstance> generateActions()
	{
		if (actions.size() > 0)
		{
			return actions;
		}
		// From move 4 on, a pending relocateCell limits the mover to Follow moves.
		switch (histCount)
		{
			case 0:
			case 1:
				addMoves();
				break;
			case 2:
				slideMoves();
				break;
			case 3:
				addMoves();
				slideMoves();
				break;
			default:
				if (relocateCell >= 0)
				{
					relocateMoves();
				}
				else
				{
					slideMoves();
				}
		}
		return actions;
	}

	private final void relocateMoves()
	{
		for (int cell = board[mover].nextSetBit(0); cell >= 0; cell = board[mover]
				.nextSetBit(cell + 1))
		{
			// Each own stone other than the one that just slid becomes a Follow source aimed at
			// relocateCell.
			if (cell != relocateCell && cell != generatingCell)
			{
				actions.add(new Follow(cell, relocateCell));
			}
		}
	}

	private final void addMoves()
	{
		// One Add per live cell that is empty for both players.
		for (int cell : topology.liveCells())
		{
			if (!board[BaseGame.WHITE].get(cell)
					&& !board[BaseGame.BLACK].get(cell))
			{
				actions.add(new Add(cell));
			}
		}
	}

	private final void slideMoves()
	{
		for (int d = 0; d < topology.numDirections(); d++)
		{
			// pieces with at least two empty cells ahead in direction d
			IBitBoard2D valid = board[mover].deepCopy();
			// Removing occupied cells after each step in d keeps only paths whose first two cells
			// are empty; the two shifts along opp(d) bring the surviving bits back onto the
			// stones.
			shift(valid, d);
			valid.andNot(board[BaseGame.WHITE]);
			valid.andNot(board[BaseGame.BLACK]);
			shift(valid, d);
			valid.andNot(board[BaseGame.WHITE]);
			valid.andNot(board[BaseGame.BLACK]);
			shift(valid, topology.opp(d));
			shift(valid, topology.opp(d));
			for (int cell = valid.nextSetBit(0); cell >= 0;)
			{
				int[] ray = topology.radials()[cell][d];
				// Starts at ridx 1 so the shortest slide covers two cells, and each destination
				// records the cell before it as via; e.g. an empty ray a,b,c yields moves to b via
				// a and to c via b, and the walk stops at the first occupied cell.
				for (int ridx = 1; ridx < ray.length; ridx++)
				{
					if (board[BaseGame.WHITE].get(ray[ridx])
							|| board[BaseGame.BLACK].get(ray[ridx]))
					{
						break;
					}
					actions.add(new MoveVia(cell, ray[ridx], ray[ridx - 1]));
				}
				cell = valid.nextSetBit(cell + 1);
			}
		}
	}

	private final void shift(IBitBoard2D valid, int d)
	{
		// Directions 0 to 7 map to NW, N, NE, E, SE, S, SW, W; any other d leaves the board
		// unchanged.
		switch (d)
		{
			case 0:
				valid.shiftNorthWest(context);
				break;
			case 1:
				valid.shiftNorth(context);
				break;
			case 2:
				valid.shiftNorthEast(context);
				break;
			case 3:
				valid.shiftEast(context);
				break;
			case 4:
				valid.shiftSouthEast(context);
				break;
			case 5:
				valid.shiftSouth(context);
				break;
			case 6:
				valid.shiftSouthWest(context);
				break;
			case 7:
				valid.shiftWest(context);
				break;
		}
	}

	@Override
	public final void applyAction(ActionInstance ai)
	{
		boolean continuationMove = false;
		// Removes the markers of any pending relocation first, so their keys are in the hash only
		// while relocateCell and generatingCell are set.
		if (relocateCell >= 0)
		{
			hash ^= hashes[0][relocateCell];
		}
		if (generatingCell >= 0)
		{
			hash ^= hashes[0][generatingCell];
		}
		relocateCell = -1;
		generatingCell = -1;

		if (ai instanceof Follow)
		{
			Follow f = (Follow) ai;
			hash ^= hashes[mover][f.getFrom()];
			board[mover].clear(f.getFrom());
			board[mover].set(f.getTo());
			hash ^= hashes[mover][f.getTo()];
			relocateCell = -1;
		}
		else if (ai instanceof Add)
		{
			int to = ((Add) ai).cell();
			board[mover].set(to);
			hash ^= hashes[mover][to];
		}
		else
		{
			// Any action that is neither Follow nor Add is taken to be a MoveVia.
			MoveVia mv = (MoveVia) ai;
			hash ^= hashes[mover][mv.getFrom()];
			board[mover].clear(mv.getFrom());
			board[mover].set(mv.getTo());
			hash ^= hashes[mover][mv.getTo()];

			// A slide does not change the stone count, so this is the count before the move; below
			// nine a new stone appears on via, e.g. eight stones become nine.
			int count = board[mover].cardinality();
			if (count < 9)
			{
				board[mover].set(mv.via);
				hash ^= hashes[mover][mv.via];
			}
			else
			{
				// At nine or more stones the same player must fill via by relocating, so the turn
				// does not pass and both cells are marked in the hash.
				relocateCell = mv.via;
				generatingCell = mv.getTo();
				continuationMove = true;
				hash ^= hashes[0][relocateCell];
				hash ^= hashes[0][generatingCell];
			}
		}
		// Runs after every action, including a slide that starts a relocation, and tests only the
		// mover because only the mover's stones changed.
		doLineTests();
		if (!continuationMove)
		{
			hash ^= phashes[mover];
			advancePlayer();
			hash ^= phashes[mover];
		}
	}

	private void doLineTests()
	{
		// Only the first half of the directions is tested, since a line found along d is the same
		// line along opp(d); three shift-and-AND steps leave set a cell that ends four of the
		// mover's stones in a row.
		for (int d = 0; d < topology.numDirections() / 2; d++)
		{
			IBitBoard2D test = board[mover].deepCopy();
			shift(test, d);
			test.and(board[mover]);
			shift(test, d);
			test.and(board[mover]);
			shift(test, d);
			test.and(board[mover]);
			if (!test.isEmpty())
			{
				winner = mover;
				return;
			}
		}
	}

	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}

	@Override
	public List<DrawableItem> drawables(Object aspect)
	{
		List<DrawableItem> results = super.drawables(aspect);
		for (int cell : topology.liveCells())
		{
			// Once the game is over, stones on no line of four get an x suffix on their skin key.
			if (isTerminal())
			{
				IBitBoard2D winners = markWinningCells();
				if (board[BaseGame.WHITE].get(cell))
				{
					results.add(new DrawableItem(cell, GoStoneSkin.key(WHITE)
							+ (winners.get(cell) ? "" : "x")));
				}
				if (board[BaseGame.BLACK].get(cell))
				{
					results.add(new DrawableItem(cell, GoStoneSkin.key(BLACK)
							+ (winners.get(cell) ? "" : "x")));
				}
			}
			else
			{
				if (board[BaseGame.WHITE].get(cell))
				{
					results.add(new DrawableItem(cell, GoStoneSkin.key(WHITE)));
				}
				if (board[BaseGame.BLACK].get(cell))
				{
					results.add(new DrawableItem(cell, GoStoneSkin.key(BLACK)));
				}
			}
		}
		return results;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		int[] counts = new int[3];
		counts[BaseGame.WHITE] = board[BaseGame.WHITE].cardinality();
		counts[BaseGame.BLACK] = board[BaseGame.BLACK].cardinality();
		return counts;
	}

	private IBitBoard2D markWinningCells()
	{
		// Finds line ends as doLineTests does, then three shifts back along opp(d) OR in the other
		// three cells of each line, for both players.
		IBitBoard2D lines = this.context.createBitBoard2D();
		for (int who = BaseGame.WHITE; who <= BaseGame.BLACK; who++)
		{
			for (int d = 0; d < topology.numDirections() / 2; d++)
			{
				IBitBoard2D test = board[who].deepCopy();
				shift(test, d);
				test.and(board[who]);
				shift(test, d);
				test.and(board[who]);
				shift(test, d);
				test.and(board[who]);

				lines.or(test);
				shift(test, topology.opp(d));
				lines.or(test);
				shift(test, topology.opp(d));
				lines.or(test);
				shift(test, topology.opp(d));
				lines.or(test);
			}
		}
		return lines;
	}

	@Override
	public void nullMove()
	{

		// Drops any pending relocation with its hash markers, passes the turn, counts the move,
		// and empties the action cache and actionHashes so both are rebuilt.
		if (this.relocateCell >= 0)
		{
			hash ^= hashes[0][this.relocateCell];
		}
		if (this.generatingCell >= 0)
		{
			hash ^= hashes[0][this.generatingCell];
		}
		this.relocateCell = -1;
		this.generatingCell = -1;
		hash ^= phashes[mover];
		advancePlayer();
		hash ^= phashes[mover];
		this.histCount++;
		this.actions.clear();
		this.actionHashes = null;
	}
}
