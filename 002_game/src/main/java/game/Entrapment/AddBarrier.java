/*
 * Describes placing a barrier on one side of a cell; the position and label come from the game's
 * topology.
 */
package game.Entrapment;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class AddBarrier extends Add {
	final int barrierD;
	public AddBarrier(int barrierC, int barrierD)
	{
		super(barrierC);
		this.barrierD = barrierD;
	}
	
	@Override
	public int toCell(Domain resolver) {
		Topology t = ((Game)resolver).topology();
		// Barrier positions come after the cells in the board's position list, so the plain cell
		// id is not used here.
		return EntrapmentBoard.internalToDisplay(t,cell(),barrierD);
	}
	
	@Override
	public String notation(Domain resolver) {
		Topology t = ((Game)resolver).topology();
		return t.cellToDescription(cell()) + t.directionName(barrierD);
	}

}
