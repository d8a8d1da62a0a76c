/*
 * Lists each plane action type with its move-ordering priority, distance, height change and
 * display type. BasePlaneAction reads priority, displayType and heightDelta from these constants.
 */
package game.st.crosshairs.actions;

import aiai.core.action.ActionDisplayType;

public enum PlaneActions
{

    //-----------------------------------------------------
    
    LEVEL(10, 2, 0, ActionDisplayType.TRANSLATE),
    
    CLIMB(1, 1, +1, ActionDisplayType.TRANSLATE),
    
    SWOOP(2, 1, -1, ActionDisplayType.TRANSLATE),
    
    /**
     * POWER_DIVE is the only entry with distance 0 and the only one shown as MODIFY; it lowers
     * height by 2.
     */
    POWER_DIVE(11, 0, -2, ActionDisplayType.MODIFY),
    
    ADD(10, -1, 0, ActionDisplayType.ADD),

    /**
     * CRASH has the largest priority of all entries; ADD, CRASH and CLOUD all carry distance -1.
     */
    CRASH(100, -1, -1, ActionDisplayType.REMOVE),
    
    CLOUD(10, -1, -1, ActionDisplayType.ADD);
    
    //-----------------------------------------------------

    /** priority (for assessment of good moves) */
    public final int priority;
    
    /** distance moved */
    public final int distance;
    
    /** height change */
    public final int heightDelta;
    
    /** display type */
    public final ActionDisplayType displayType;
    
    //-----------------------------------------------------
    
    /**
     * Constructor
     * @param priority
     * @param dist
     * @param heightDelta
     * @param displayType
     */
    private PlaneActions
    (
     final int priority, 
     final int dist,
     final int heightDelta,
     final ActionDisplayType displayType
    )
    {
        this.priority = priority;
        this.distance = dist;
        this.heightDelta = heightDelta;
        this.displayType = displayType;
    }

    //-----------------------------------------------------

}
