package game.Shibumi;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;

/**
 * Add a piece of a given colour to the board at a given position
 * 
 */
public class ShibumiAddColour extends Add implements ShibumiAction
{
	final int colour;
	/**
	 * Indexed by the colour values 1..3 from Constants. Index 0 has no letter.
	 */
	static final String[] names = new String[]{ null, "W", "B", "R" };
	public ShibumiAddColour(long relhash, int cell, int colour)
	{
		super(relhash, cell);
		this.colour = colour;
	}

	@Override
	public void apply(ShibumiGames game)
	{
		// Places the given colour regardless of whose turn it is.
		game.board[colour] |= (1 << cell());
	}
	
	@Override
	public String notation(Domain resolver)
	{
		return names[colour] + Constants.CELL_NAMES[cell()];
	}


}
