/*
 * An action that moves a piece along a path of cells, kept as one array whose ends may be negative
 * markers. fromCell and toCell resolve those markers through the Gyges domain. A negative start
 * becomes the off-board cell for the stack chosen by the path's step count, and a negative end
 * becomes the goal cell. notation, keyCells and isKeyCell all work on the resolved ends.
 */
package game.leroy.claude;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

/**
 * Move a piece along a path of cells. A negative first cell means the
 * piece starts off-board; a negative last cell means it reaches the goal.
 */
public class GygesMove implements ActionInstance
    {
    /**
     * The path from start to end, both included; the inner entries are the cells passed through.
     */
    final int[] cells;
    public static final int IDX = 1001;
    public GygesMove(final int[] cells)
        {
        this.cells = cells;
        }

    @Override
    public int fromCell(final Domain resolver)
        {
        // take special cases into account
        if (cells[0]>=0) { return cells[0]; }
        // negative value is indicator of distance from off-board
        return ((Gyges)resolver).offCell(cells.length-1);
        }

    @Override
    public int toCell(final Domain resolver)
        {
        if (cells[cells.length-1]>=0) { return cells[cells.length-1]; }
        // negative value means the goal
        return ((Gyges)resolver).goalCell();
        }

    @Override
    public String notation(final Domain resolver)
        {
        final StringBuilder sb = new StringBuilder();
        final Gyges game = (Gyges)resolver;
        final Topology t = game.topology();
        final int fromCell = fromCell(resolver);
        final int toCell = toCell(resolver);
        // An off-board start is written as its step count, so {-1,a,b} reads "2-" followed by the
        // end, and a goal end reads "Goal".
        if (fromCell<t.cellCount())
            { sb.append(t.cellToDescription(fromCell)); sb.append("-"); }
        else
            { sb.append(cells.length-1); sb.append("-"); } // special case!
        sb.append(toCell<t.cellCount()?t.cellToDescription(toCell):"Goal");
        // Only paths with inner cells get a "via" list. For example, {5,11,17} gives cell 5's
        // description, "-", cell 17's description, then " via " and cell 11's description.
        if (cells.length>2)
            {
            sb.append(" via ");
            for (int idx=1;idx<cells.length-1;idx++)
                {
                if (idx>1) { sb.append(","); }
                sb.append(t.cellToDescription(cells[idx]));
                }
            }
        return sb.toString();
        }

    @Override
    public ActionDisplayType displayType()
        {
        return ActionDisplayType.COMPOSITE;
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
    public <T extends Domain> boolean isKeyCell(final T resolver, final int cell)
        {
        // Negative entries are skipped, so a marker never matches a cell.
        for (final int c : keyCells(resolver)) { if (c>=0 && c==cell) { return true; } }
        return false;
        }

    @Override
    public <T extends Domain> int[] keyCells(final T resolver)
        {
        // The array is cloned so the ends can be swapped for resolved cells without changing the
        // stored path.
        final int[] result = cells.clone();
        result[0] = fromCell(resolver);
        result[result.length-1] = toCell(resolver);
        return result;
        }

    @Override
    public <T extends Domain> boolean isKeyCode(final T resolver, final int code)
        {
        return false;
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
