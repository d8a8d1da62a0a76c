package game.Shibumi;

import aiai.core.action.ActionInstance;

/**
 * Shibumi extension to ActionInstance, defines the actions common to the
 * Shibumi implementation
 *
 */
public interface ShibumiAction extends ActionInstance
{
	/**
	 * Apply the action to the game state
	 * 
	 * @param game The game state to change.
	 */
	public void apply(ShibumiGames game);
}
