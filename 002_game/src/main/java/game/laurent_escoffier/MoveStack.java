/*
 * Moves the top count pieces of one stack onto another and maps the move onto virtual cells
 * indexed level by level, cell + level × board width. These cells are read from the game's current
 * board, so they hold only before the move is applied.
 */
package game.laurent_escoffier;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class MoveStack extends Translate
{
	/**
	 * Number of pieces taken from the top of the source stack; generateActions ranges it from 1 up
	 * to the source height.
	 */
	final int count;

	public MoveStack(int from, int to, int count)
	{
		super(from,to);
		this.count = count;
	}

	@Override
	public int fromCell(Domain resolver)
	{
		TwentySevenGame game = (TwentySevenGame)resolver;

		int trueCell = getFrom();
		int maxHeight = StackUtils.height(game.board[trueCell]);
		// This is the level of the lowest moved piece: with height 5 and count 2, the moved pieces
		// sit at levels 3 and 4, giving level 3.
		int virtualCell = trueCell + game.board.length*(maxHeight-count);
		return virtualCell;
	}

	@Override
	public int toCell(Domain resolver)
	{
		TwentySevenGame game = (TwentySevenGame)resolver;

		int trueCell = getTo();
		int currentHeight = StackUtils.height(game.board[trueCell]);
		int virtualCell = trueCell + game.board.length*(currentHeight-1);
		return virtualCell;
	}

	@Override
	public int[] keyCells(Domain resolver)
	{
		TwentySevenGame game = (TwentySevenGame)resolver;

		int[] cells = new int[TwentySevenBoard.PIECE_CT + 1];
		cells[0] = fromCell(resolver);
		for (int i=0;i<TwentySevenBoard.PIECE_CT;++i)
		{
			// Lists every level of the destination column, whatever its height.
			cells[i+1] = getTo() + i*game.board.length;
		}
		return cells;
	}

	@Override
	public String notation(Domain resolver)
	{
		Topology t = ((Game)resolver).topology();
		return new StringBuilder().append(t.cellToDescription(getFrom())).append("-").append(t.cellToDescription(getTo())).append(" x ").append(count).toString();
	}
}
