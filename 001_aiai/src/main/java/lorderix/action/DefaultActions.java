package lorderix.action;

import aiai.core.action.ActionDisplayType;

/**
 * Actions that need no generator: passing the turn, by choice or for want of a move, and handing
 * the turn to the next agent at the end of an action chain.
 */
public enum DefaultActions implements ActionType
{
    VOLUNTARY_PASS,
    INVOLUNTARY_PASS,
    NEXT_PLAYER;

    /**
     * All three kinds are shown as a pass, whether the pass is chosen, forced or hands over the
     * turn.
     */
    @Override
    public ActionDisplayType displayType()
    {
        return ActionDisplayType.PASS;
    }
}
