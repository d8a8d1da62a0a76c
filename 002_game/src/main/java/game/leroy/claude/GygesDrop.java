/*
 * An action that places an off-board piece of a given height onto a board cell. Its source cell is
 * looked up through Gyges.offCell for that height, so the domain must be a Gyges. Its notation
 * reads as the height, an "@", then the target cell's description.
 */
package game.leroy.claude;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

/**
 * Drop a new piece onto the map
 */
public class GygesDrop implements ActionInstance
    {
    final int cell;
    /**
     * Piece height. It picks the off-board source through offCell and starts the notation.
     */
    final int height;

    /**
     * Action kind id. The game drawer switches on it and highlights the drop target.
     */
    public static final int IDX = 1002;
    public GygesDrop(final int cell,final int height)
        {
        this.cell = cell;
        this.height = height;
        }

    @Override
    public int fromCell(final Domain resolver)
        {
        return ((Gyges)resolver).offCell(height);
        }

    @Override
    public int toCell(final Domain resolver)
        {
        return cell;
        }

    @Override
    public String notation(final Domain resolver)
        {
        return height+"@"+((Game)resolver).topology().cellToDescription(toCell(resolver));
        }

    @Override
    public ActionDisplayType displayType()
        {
        return ActionDisplayType.ADD;
        }

    @Override
    public int idx()
        {
        return IDX;
        }

    @Override
    public int priority()
        {
        return 0;
        }

    @Override
    public boolean isPass()
        {
        return false;
        }

    @Override
    public boolean isSwapSides()
        {
        return false;
        }

    @Override
    public <T extends Domain> boolean isKeyCell(final T resolver, final int test)
        {
        // Both the off-board source and the target count as key cells, matching keyCells.
        if (test==fromCell(resolver) || test==toCell(resolver)) { return true; }
        return false;
        }

    @Override
    public <T extends Domain> boolean isKeyCode(final T resolver, final int code)
        {
        return false;
        }

    @Override
    public <T extends Domain> int[] keyCells(final T resolver)
        {
        return new int[]{fromCell(resolver),toCell(resolver)};
        }

    @Override
    public <T extends Domain> long relativeHash(final T resolver)
        {
        return -1;
        }

    @Override
    public ActionDisplayStyle displayStyle()
        {
        return ActionDisplayStyle.DEFAULT;
        }
    }
