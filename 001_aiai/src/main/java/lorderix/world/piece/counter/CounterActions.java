package lorderix.world.piece.counter;

import aiai.core.action.ActionDisplayType;

import lorderix.action.ActionType;

/**
 * The changes a counter makes to its count.
 */
public enum CounterActions implements ActionType
{
    INCREMENT,
    DECREMENT,
    SET;

    @Override
    public ActionDisplayType displayType()
    {
        // All three change a value in place, so they share the MODIFY display.
        return ActionDisplayType.MODIFY;
    }
}
