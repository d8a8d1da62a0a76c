/*
 * Pairs each kind of board change with the display type the interface shows it as; the display
 * type is fixed per constant and read back through displayType.
 */
package lorderix.action;

import aiai.core.action.ActionDisplayType;

/**
 * The board changes that BoardActions builds and a board applies.
 */
public enum BoardActionType implements ActionType
{
    ADD(ActionDisplayType.ADD),
    REMOVE(ActionDisplayType.REMOVE),
    SWAP(ActionDisplayType.EXCHANGE),
    /**
     * Three kinds share MODIFY, so the display type alone cannot tell them apart.
     */
    SWAP_SIDES(ActionDisplayType.MODIFY),
    CHANGE_OWNER(ActionDisplayType.MODIFY),
    SET(ActionDisplayType.MODIFY),
    TRANSLATE(ActionDisplayType.TRANSLATE);

    private final ActionDisplayType displayType;

    BoardActionType(ActionDisplayType displayType)
    {
        this.displayType = displayType;
    }

    @Override
    public ActionDisplayType displayType()
    {
        return displayType;
    }
}
