/*
 * A removal of the piece in one cell, written in notation as the game's prefix text followed by
 * the cell's topology description.
 */
package game.TixFamily;

import aiai.core.action.standard.Remove;
import aiai.core.domain.Domain;

/**
 * A "removal" of a piece.
 *
 */
public class TixRemove extends Remove
{
	final int cell;
	
	public TixRemove(final int cell) 
	{
		super(-1L, cell);
		this.cell = cell;
	}

	@Override
	public String notation(Domain resolver) 
	{
		final TixGame game = (TixGame)resolver;		
		return game.pre() + game.topology().cellToDescription(cell);
	}

}
