/*
 * A voluntary pass whose notation is only the game's prefix from pre().
 */
package game.TixFamily;

import aiai.core.action.standard.VoluntaryPass;
import aiai.core.domain.Domain;

public class TixPass extends VoluntaryPass
{	
	public TixPass(){
		super(-1L);
	}
	
	@Override
	public String notation(Domain resolver)
	{ 
		final TixGame game = (TixGame) resolver;
		return game.pre();
	}
}
