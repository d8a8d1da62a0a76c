/*
 * A bandage action on one cell, whose move text is "Bandage" plus that cell's description from the
 * game topology; the context must be a Game.
 */
package game.silverman.permute;

import aiai.core.action.hashless.Modify;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public class Bandage extends Modify
{
	public Bandage(int to)
		{
		super(to);
		}

	@Override
	public String notation(Domain context)
		{
		return "Bandage "+((Game)context).topology().cellToDescription(cell());
		}

}
