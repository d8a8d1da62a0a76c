/*
 * Supplies the behaviour shared by every plane action. Values that depend on the action type come
 * from the PlaneActions constant passed to the constructor; the remaining methods return fixed
 * answers. Subclasses supply fromCell, toCell, notation, the image key and apply.
 */
package game.st.crosshairs.actions;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;

public abstract class BasePlaneAction implements PlaneAction
{

    //-------------------------------------------------------------------------
    
    protected final PlaneActions actionType;

    //-------------------------------------------------------------------------
    
    /**
     * Constructor
     * @param actionType 
     */
    protected BasePlaneAction(final PlaneActions actionType)
    {
        this.actionType = actionType;
    }

    //-------------------------------------------------------------------------
    
    @Override
    public <T extends Domain> boolean isKeyCell(T resolver, int cell)
    {
        // A cell counts as key when it equals the destination or the source. Both are recomputed
        // on each call, so for moves the source is the plane's current location.
        if (cell == toCell(resolver))
            return true;
        if (cell == fromCell(resolver))
            return true;
        return false;
    }

    @Override
    public final int[] keyCells(Domain resolver)
    {
        // Reports only the destination, even for moves that also have a source cell.
        return new int[] {toCell(resolver) };
    }

    @Override
    public final int priority()
    {
        return actionType.priority;
    }

    @Override
    public final boolean isPass()
    {
        return false;
    }

    @Override
    public final boolean isKeyCode(Domain resolver, int code)
    {
        return false;
    }

    @Override
    public final ActionDisplayType displayType()
    {
        return actionType.displayType;
    }

    @Override
    public final ActionDisplayStyle displayStyle()
    {
        return ActionDisplayStyle.DEFAULT;
    }

    @Override
    public final long relativeHash(final Domain resolver)
    {
        return -1;
    }

    @Override
    public final boolean isSwapSides()
    {
        return false;
    }

    @Override
    public final int idx()
    {
        return -1;
    }

    /**
     * Unlike the other members here, this is not final, so a subclass may override it. By default
     * it returns the enum's value, for example +1 for CLIMB.
     */
    @Override
    public int heightDelta()
    {
        return actionType.heightDelta;
    }

    //-------------------------------------------------------------------------

}
