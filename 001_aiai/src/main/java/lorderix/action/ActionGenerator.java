package lorderix.action;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;

import java.util.List;

/**
 * Something (usually a piece) that offers actions to its owner.
 */
public interface ActionGenerator
{
    /**
     * @return true if addActions would add at least one action.
     */
    boolean hasActions(Domain dom);

    /**
     * Appends the actions available now to the list.
     */
    void addActions(List<ActionInstance> actions, Domain dom);
}
