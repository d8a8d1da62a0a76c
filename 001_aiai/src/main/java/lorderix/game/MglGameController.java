package lorderix.game;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.world.board.BoardSkin;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns clicks and drags on a drawn MGL game into the notation of the actions they select: the
 * actions that end in the released cell, narrowed by the pressed cell or the cell of the click
 * before.
 */
public class MglGameController implements Controller
{
    /**
     * Cell centres from the board skins, indexed by cell id.
     */
    protected final List<XYZ> posns = new ArrayList<>();
    /**
     * The smallest cell size among the board skins, starting from the drawing width. It is the
     * click radius in closestCell.
     */
    protected int cellSize;

    public MglGameController(Game game, int width, int height)
    {
        cellSize = width;
        for (Skin s : game.skins())
        {
            if (s instanceof BoardSkin)
            {
                BoardSkin bs = (BoardSkin) s;
                // Cell ids run on across boards in skin order: the cells of a second board follow
                // those of the first in posns.
                posns.addAll(bs.getPositions());
                cellSize = Math.min(cellSize, bs.getCellSize());
            }
        }
    }

    /**
     * @return the cell whose centre is nearest the point and closer than one cell size, or null.
     */
    @Override
    public int[] closestCell(Domain dom, int x, int y, boolean isPress)
    {
        // Negative coordinates mean no point and match no cell; the null result then restricts
        // nothing in filterActions.
        if (x < 0 || y < 0)
            return null;

        int best = -1;
        // A point must be closer than one cell size. With a cell size of 40 the limit is 1600, so
        // only centres under 40 away count.
        int bestDistSqrd = cellSize * cellSize;
        for (int p = 0; p < posns.size(); p++)
        {
            XYZ pt = posns.get(p);
            // Null positions are skipped, so their ids are never returned.
            if (pt == null)
                continue;
            int dx = pt.x - x;
            int dy = pt.y - y;
            int distSqrd = dx * dx + dy * dy;
            // The comparison is strict, so on equal distances the lower cell id wins.
            if (distSqrd < bestDistSqrd)
            {
                bestDistSqrd = distSqrd;
                best = p;
            }
        }

        return (best < 0) ? null : new int[] { best };
    }

    @Override
    public String[] clickActions(Drawer drawer, Domain dom, int downX, int downY, int upX, int upY, int lastUpX, int lastUpY, boolean isFlip)
    {
        int[] cellUp = closestCell(dom, upX, upY, false);
        if (cellUp == null)
            return null;

        List<? extends ActionInstance> allActions;
        try
        {
            // Rule code may throw here; the click then selects nothing instead of passing the
            // exception to the interface.
            allActions = dom.generateActions();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        // First keep the actions that end in the released cell, or that have it as a key cell.
        List<ActionInstance> actions = filterActions(dom, allActions, null, cellUp);
        if (actions.size() > 1)
        {
            // A drag picks by its start cell; a click after a click picks by the earlier cell.
            List<ActionInstance> dragActions = filterActions(dom, actions, closestCell(dom, downX, downY, true), null);
            List<ActionInstance> clickActions = filterActions(dom, actions, closestCell(dom, lastUpX, lastUpY, false), null);
            // A filter is used only if it narrows the list without emptying it. The drag start is
            // tried before the earlier click.
            if (dragActions.size() > 0 && dragActions.size() < actions.size())
                actions = dragActions;
            else if (clickActions.size() > 0 && clickActions.size() < actions.size())
                actions = clickActions;
        }

        // More than one prompt means the selection is still ambiguous; an empty array means the
        // release matched no action.
        String[] prompts = new String[actions.size()];
        for (int i = 0; i < actions.size(); i++)
            prompts[i] = actions.get(i).notation(dom);
        return prompts;
    }

    /**
     * @return the actions that start in one of fromCells and end in one of toCells (null matches
     * any cell); when none do, those that have the cells as key cells.
     */
    protected static List<ActionInstance> filterActions(Domain dom, List<? extends ActionInstance> allActions, int[] fromCells, int[] toCells)
    {
        List<ActionInstance> results = new ArrayList<>();
        for (ActionInstance ai : allActions)
            if (contains(fromCells, ai.fromCell(dom)) && contains(toCells, ai.toCell(dom)))
                results.add(ai);
        // Key cells are only a fallback, used when no action matches by its from and to cells.
        if (results.size() > 0)
            return results;

        for (ActionInstance ai : allActions)
            if (isKeyCell(dom, ai, fromCells) && isKeyCell(dom, ai, toCells))
                results.add(ai);
        return results;
    }

    private static boolean contains(int[] cells, int cell)
    {
        // A null list places no restriction.
        if (cells == null)
            return true;
        for (int c : cells)
            if (c == cell)
                return true;
        return false;
    }

    private static boolean isKeyCell(Domain dom, ActionInstance ai, int[] cells)
    {
        if (cells == null)
            return true;
        for (int c : cells)
            if (ai.isKeyCell(dom, c))
                return true;
        return false;
    }
}
