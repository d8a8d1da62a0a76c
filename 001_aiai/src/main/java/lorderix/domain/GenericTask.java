package lorderix.domain;

import aiai.core.MglCompliant;
import aiai.core.utility.FactoryException;

import lorderix.ops.OpException;

/**
 * A rule or op built from MGL by the factory: acts on its arguments (the game first) and returns
 * a value, an action list or another task.
 */
public interface GenericTask extends MglCompliant
{
    /**
     * args[0] is the game; the rest depend on the task, such as an action index or the mover's
     * number.
     */
    Object act(Object... args);

    /**
     * @return the task's data, e.g. the definition it was built from.
     */
    Object data();

    String name();

    @Override
    void init(Object resolver, Object mgl) throws FactoryException, OpException;
}
