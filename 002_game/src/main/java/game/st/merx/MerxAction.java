/*
 * A tile move from one cell onto a neighbour it captures. It carries the captured side's strength
 * as profit and the facing the tile takes on arrival.
 */
package game.st.merx;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.topology.Topology;

public class MerxAction extends Translate implements ActionResolvesGraphically
{
	final int profit;
	final int direction;

	public MerxAction(long relhash,int from,int to,int profit,int direction)
	{
		super(relhash,from,to);
		this.profit = profit;
		this.direction = direction;
	}

	// ====================================================
	@Override
	public String notation(Domain resolver)
	{	
		// The resolver must be a MerxGame. The notation is the from cell, "x", the to cell, "/"
		// and the name of the arrival direction.
		Topology topology = ((MerxGame)resolver).topology();
		return topology.cellToDescription(getFrom())+"x"+topology.cellToDescription(getTo())+"/"+topology.directionName(direction);
	}

	/**
	 * The destination is drawn with the tile sprite for the new facing, so the preview already
	 * shows the turned tile.
	 */
	@Override
	public String destinationImageKey(Drawer dr,Domain resolver,boolean isFlip)
	{	return MerxSkin.key(direction);
	}
}
