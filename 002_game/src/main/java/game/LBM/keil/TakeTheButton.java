/*
 * Option labelled "Take the Button" with fixed index 1024, whose source and target are both two
 * below the topology's first live cell.
 */
package game.LBM.keil;

import aiai.core.action.hashless.Option;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class TakeTheButton extends Option
{
	public static final int IDX = 1024;		
	
	public TakeTheButton()
	{
		super(1, "Take the Button");
	}

	@Override
	public int idx()
	{
		return IDX;
	}
	
	@Override
	public int fromCell(final Domain resolver)
	{
		// The resolver must be a Game; otherwise the cast throws.
		Topology t = ((Game)resolver).topology();
		return t.liveCells()[0] - 2;
	}

	@Override
	public int toCell(final Domain resolver)
	{
		Topology t = ((Game)resolver).topology();
		return t.liveCells()[0] - 2;
	}
}
