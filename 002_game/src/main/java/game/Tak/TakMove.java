/*
 * A board move that carries a direction and a piece count on top of its from and to cells; its
 * notation is the two cell descriptions joined by "-", then "x" and the count.
 */
package game.Tak;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

public final class TakMove extends Translate
{
	final int dirn, count;
	public static final int IDX = 1004;

	public TakMove(int from, int to, int dirn, int ct)
	{
		super(-1L, from, to);
		this.dirn = dirn;
		this.count = ct;
	}
	
	@Override
	public String notation(Domain resolver)
	{
		TakGame game = (TakGame) resolver;
		Topology t = game.topology();
		return t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver)) + "x" + count;
	}

	@Override
	public int idx()
	{
		return IDX;
	}
}
