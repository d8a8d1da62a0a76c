/*
 * An add whose fromCell is the mover's reserve display slot past the board, cellCount for player 1
 * and cellCount+2 for player 2, where Exxit.drawables draws reserve pieces.
 */
package game.VincentEveraert.exxit;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

public class ExxitAdd extends Add
{
	public ExxitAdd(int cell) { super(cell); }

	public int fromCell(Domain resolver)
	{
		Exxit exxit = (Exxit)resolver;
		return (exxit.topology().cellCount() + 2*exxit.mover - 2);
	}
}
