/*
 * A single Xoliba move that slides a stone from one cell onto a triangle's apex cell; notation
 * shows the from and to cells followed by that triangle's two prong cells.
 */
package game.xoliba;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class TriangleMove extends Translate {

	/**
	 * Index of the chosen triangle in the destination cell's triangle tables in XolibaGame.
	 */
	final int tidx;
	
	public TriangleMove(int from, int to, int tidx)
	{
		super(-1, from, to);
		this.tidx = tidx;

	}

	@Override
	public String notation(Domain resolver)
	{
		Topology t = ((Game)resolver).topology();
		XolibaGame game = (XolibaGame)resolver;
		return t.cellToDescription(fromCell(resolver))+ "-" + t.cellToDescription(toCell(resolver)) + "(" + t.cellToDescription(game.triangles[toCell(resolver)][tidx][0]) + ","+ t.cellToDescription(game.triangles[toCell(resolver)][tidx][1])+")";
	}
}
