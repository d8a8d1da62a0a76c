package lorderix.action;

import aiai.core.action.ActionDisplayType;

/**
 * The kind of an ActionInstanceImpl; tells the interface how actions of this kind are shown.
 */
public interface ActionType
{
    /**
     * How the interface draws actions of this kind; each kind has one fixed display type.
     */
    ActionDisplayType displayType();
}
