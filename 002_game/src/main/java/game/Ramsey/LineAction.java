/*
 * Wraps a vertex-pair move with the colour it paints, and prefixes the inherited notation with the
 * player name for that colour.
 */
package game.Ramsey;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public class LineAction extends Translate
{
	final int colour;
	
	public LineAction(long relhash, int from, int to, int colour)
	{
		super(relhash, from, to);
		this.colour = colour;
	}
	
	@Override
	public String notation(Domain resolver)
	{
		return ((Game)resolver).getPlayerName(colour) + ":" + super.notation(resolver);
	}
}
