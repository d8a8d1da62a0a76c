package game.hypergrid;

import aiai.core.action.ActionInstance;

/** Methods common to all actions in Hypergrid. */
public interface HypergridAction extends ActionInstance {
    /**
     * Board cell the action starts from.
     */
    int trueFrom();
    int trueTo();
    /** @return the stack level the action applies to, counting from the top. */
    int level();
}
