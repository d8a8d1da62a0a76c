package lorderix.action;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;

/**
 * The generator of an action: applies it, gives the hash change it makes, and maps its
 * parameters to the cells it is shown on.
 */
public interface Actor
{
    /**
     * Applies the action to the game.
     */
    void applyAction(Domain resolver, ActionInstance ai);

    /**
     * @return the change to the game hash that applying the action would make.
     */
    long hash(Domain resolver, ActionInstance ai);

    /**
     * @return the cell at which the given action parameter is displayed, or -1 for none.
     */
    int displayCellId(Domain resolver, int param);
}
