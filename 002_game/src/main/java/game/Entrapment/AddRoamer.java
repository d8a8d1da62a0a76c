/*
 * Places a roamer on a single cell; its notation is just that cell's description from the game's
 * topology.
 */
package game.Entrapment;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class AddRoamer extends Add {
	public AddRoamer(int cell)
	{
		super(cell);
	}
	
	@Override
	public String notation(Domain resolver) {
		Topology t = ((Game)resolver).topology();
		return t.cellToDescription(cell());
	}

}
