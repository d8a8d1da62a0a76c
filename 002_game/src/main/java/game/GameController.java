package game;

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
 * This class is used to generate a list of moves available based on user interaction
 * On the PC this generally implies drag and drop.
 * On a phone this involves tapping.
 */
public class GameController implements Controller
{

    /**
     * Positions from every board skin are concatenated, and a position's index is the cell number
     * that gets returned. cellSize is the smallest of width and all board-skin cell sizes.
     */
    protected final List<XYZ> posns;
    protected int cellSize;
    private static final boolean DEBUG=false;

    public GameController(Game game,int width,int height)
    {
        posns=new ArrayList<>();
        List<Skin> skins = game.skins();
        cellSize=width;
        for(Skin s : skins)
        {
            if (s instanceof BoardSkin)
            {
                BoardSkin bs = (BoardSkin)s;
                posns.addAll(bs.getPositions());
                cellSize = Math.min(cellSize,bs.getCellSize());
            }
        }
    }


    /**
     * get the cell we're over
     *
     * @param x
     * @param y
     * @return
     */
    @Override
    public int[] closestCell(Domain dom, int x, int y, boolean isPress)
    {
        // Negative coordinates never map to a cell.
        if (x<0||y<0)
            return null;

        /**
         * the cells list us the list of all cells, not x,y
         * so we need to pass through them and get the nearest
         */
        int bestChoice=-1;
        // Only points strictly closer than one cell size can become bestChoice.
        int rangeSqrd = cellSize*cellSize;
        int minDistSqrd = rangeSqrd;
        int p;

        for(p=0;p<posns.size();p++)
        {
            XYZ pt = posns.get(p);
            if (pt!=null) {
                int dx = pt.x - x;
                int dy = pt.y - y;
                int distSqrd = dx*dx+dy*dy;
                if (distSqrd<minDistSqrd)
                {
                    minDistSqrd=distSqrd;
                    bestChoice=p;
                }
            }
        }

        // This is a squared-distance allowance, not a radius. If the nearest point is at distSqrd
        // 100, every point up to 125 is also a candidate.
        int choiceRangeSqrd = 25;
        List<Integer> choices=new ArrayList<>();
        // Becomes non-zero once any candidate lies above ground level. It does not necessarily
        // hold the highest level.
        int maxLevel=0;
        for(p=0;p<posns.size();p++)
        {
            XYZ pt = posns.get(p);
            if (pt!=null) {
                int dx = pt.x - x;
                int dy = pt.y - y;
                int distSqrd = dx * dx + dy * dy;
                if (distSqrd <= minDistSqrd+choiceRangeSqrd) {
                    choices.add(p);
                    if (pt.z>0)
                        maxLevel=pt.z;
                }
            }
        }

        // When no point is within cellSize, bestChoice stays -1 while points just beyond it can
        // still be candidates. In that case {-1} is returned, meaning no cell. Stacked candidates
        // are all returned, so the caller can pick among levels.
        if (choices.size()==0)
            return null;
        else if (choices.size()==1)
        {
            return new int[]{bestChoice};
        }
        else if (maxLevel==0)
        {
            // all candidates are on the ground level, so the nearest one wins
            return new int[]{bestChoice};
        }

        int[] result = new int[choices.size()];
        for(int i=0;i<choices.size();i++)
            result[i]=choices.get(i);
        return result;
    }

    /**
     * Get the list of named moves from the current position using the specified behaviours
     *
     * @param dom the current state of the domain
     * @param downX
     * @param downY
     * @param upX
     * @param upY
     * @param lastUpX
     * @param lastUpY
     * @return
     */
    @Override
    public String[] clickActions(Drawer drawer, Domain dom, int downX, int downY,int upX,int upY,int lastUpX,int lastUpY,boolean isFlip) {

        int[] cellUp = closestCell(dom, upX, upY, false);
        // A single -1 means the release point is over no cell.
        if (cellUp!=null && (cellUp.length!=1 || cellUp[0]!=-1))
        {
            int[] cellDown = closestCell(dom, downX, downY, true);
            int[] cellLastUp = closestCell(dom, lastUpX, lastUpY, false);
            List<? extends ActionInstance> allMoves;
            try {
                allMoves = dom.generateActions();
            } catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }

            // Moves ending at the release cell come first. Ties are then broken by the press cell,
            // and then by the previous release cell (tap then tap).
            List<ActionInstance> actions = filterActions(dom, allMoves, null, cellUp);
            if (actions.size()>1)
            {
                List<ActionInstance> dragActions = filterActions(dom, actions, cellDown, null);
                List<ActionInstance> clickClickActions = filterActions(dom, actions, cellLastUp, null);

                /**
                 * favour actions that match the drag (if any)
                 */
                if (dragActions.size() == 1) {
                    actions = dragActions;
                }
                /**
                 * if only one from simple clicking favour that
                 */
                else if (clickClickActions.size()==1)
                {
                    actions=clickClickActions;
                }

                else if (dragActions.size() > 1) {
                    actions = dragActions;
                } else if (clickClickActions.size() > 1) {
                    actions = clickClickActions;
                }
            }

            // Returns the notation of each remaining move. The list may be empty when nothing
            // matches.
            String[] prompts = new String[actions.size()];
            for (int i = 0; i < actions.size(); i++) {
                prompts[i] = actions.get(i).notation(dom);
            }

            return prompts;
        }

        return null;
    }

    /**
     * A null cell list matches any cell. Exact from/to matches are preferred. Only when there are
     * none is isKeyCell used as a looser match.
     */
    protected final static List<ActionInstance> filterActions(Domain dom,List<? extends ActionInstance> allMoves,int[] fromCell,int[] toCell)
    {
        List<ActionInstance> results=new ArrayList<>();
        for(ActionInstance ai : allMoves)
        {
            if (
                    isAllowed(ai.fromCell(dom), fromCell) &&
                            isAllowed(ai.toCell(dom), toCell)  )
            {
                results.add(ai);
            }

        }
        if (results.size()>0) return results;

        for(ActionInstance ai : allMoves)
        {
            if (
                    isAllowed(dom,ai, fromCell) &&
                            isAllowed(dom,ai, toCell)  )
            {
                results.add(ai);
            }

        }

        return results;
    }

    private static boolean isAllowed(int test, int[] list) {
        if (list == null) {
            return true;
        }
        for (int cell : list) {
            if (cell == test) {
                return true;
            }
        }
        return false;
    }


    private static boolean isAllowed(Domain dom,ActionInstance ai, int[] list) {
        if (list == null) {
            return true;
        }
        for (int cell : list) {
            if (ai.isKeyCell(dom,cell)) {
                return true;
            }
        }
        return false;
    }

}
