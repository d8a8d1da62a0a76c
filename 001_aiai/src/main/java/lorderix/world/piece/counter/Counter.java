package lorderix.world.piece.counter;

import lorderix.action.ActionInstanceImpl;
import lorderix.action.Actor;

/**
 * A piece that holds a count, and the actions that change it.
 */
public interface Counter extends Actor
{
    /**
     * These change the count directly; the methods ending in Action return an action instead.
     */
    int inc();

    int dec();

    void set(int newCount);

    int get();

    ActionInstanceImpl incAction();

    ActionInstanceImpl decAction();

    ActionInstanceImpl setAction(int newCount);
}
