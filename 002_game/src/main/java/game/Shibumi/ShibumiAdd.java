/*
 * Places a piece of the player to move by setting the cell's bit in the mover's bitboard, and
 * gives the cell's name as its notation.
 */
package game.Shibumi;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;

/**
 * Add a piece to the board
 * 
 *
 */
public class ShibumiAdd extends Add implements ShibumiAction
{
	public ShibumiAdd(long relhash, int cell)
	{
		super(relhash, cell);
	}

	@Override
	public void apply(ShibumiGames game)
	{
		game.board[game.mover] |= (1 << cell());
	}
	
	@Override
	public String notation(Domain resolver)
	{
		return Constants.CELL_NAMES[cell()];
	}


}
