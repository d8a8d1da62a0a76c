package game.tafl.actions;

import aiai.core.action.ActionInstance;

import game.tafl.TaflGames;

/**
 * Each action applies its own effect to a tafl game and returns a boolean result.
 */
public interface TaflAction extends ActionInstance
{
    /**
     * @param tg the tafl game instance to which this action is applied
     */
    boolean apply(TaflGames tg);
}
