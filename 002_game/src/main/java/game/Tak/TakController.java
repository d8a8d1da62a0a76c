/*
 * Turns a mouse drag on the Tak board into candidate move notations. It maps the press and release
 * points to cells and keeps the legal actions whose from and to cells match. It returns one
 * notation when the choice is clear, a pass or nothing when no action matches, and every matching
 * notation otherwise. For stack moves, the piece clicked within the stack decides how many pieces
 * move.
 */
package game.Tak;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.Drawer;

import game.GameController;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

public class TakController extends GameController {

    public TakController(Game game, int width, int height) {
        super(game, width, height);
    }

    @Override
    public String[] clickActions(Drawer drawer, Domain dom, int downX, int downY, int upX, int upY,
            int lastUpX, int lastUpY, boolean isFlip) {
        // A missing cell becomes -1, which matches only actions that use -1 as a cell; a result
        // naming several cells returns null.
        int cellUp[] = closestCell(dom, upX, upY, false);
        if (cellUp == null)
            cellUp = new int[] { -1 };
        if (cellUp.length > 1)
            return null; // not implemented

        int cellDown[] = closestCell(dom, downX, downY, true);
        if (cellDown == null)
            cellDown = new int[] { -1 };
        if (cellDown.length > 1)
            return null; // not implemented

        List<? extends ActionInstance> allMoves = null;
        try {
            allMoves = dom.generateActions();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        List<ActionInstance> actions = new ArrayList<>();
        for (ActionInstance ai : allMoves) {
            if (ai.fromCell(dom) == cellDown[0] && ai.toCell(dom) == cellUp[0])
                actions.add(ai);
        }

        if (actions.size() == 1)
            return new String[] { actions.get(0).notation(dom) };

        if (actions.size() == 0) { // no actions possible
            TakGame game = (TakGame) dom;
            // contPos decides between no actions and a pass: nothing if it is negative or either
            // click landed on it, otherwise a single "Pass".
            if (game.contPos < 0 || cellDown[0] == game.contPos || cellUp[0] == game.contPos)
                return new String[0]; // no actions
            return new String[] { "Pass" }; // pass
        }

        // stack moves: pick the one whose count matches the clicked stack height, without prompting
        if (actions.get(0) instanceof TakMove) {
            // Among several stack moves, the one whose count equals the clicked height is
            // returned; if none matches, every candidate notation is returned as prompts.
            int from = cellDown[0];
            int height = stackHeightFromClick(dom, from, downX, downY);
            for (ActionInstance ai : actions) {
                if (ai.fromCell(dom) == cellDown[0] && ai.toCell(dom) == cellUp[0] && ((TakMove) ai).count == height)
                    return new String[] { ai.notation(dom) };
            }
        }

        String[] prompts = new String[actions.size()];
        for (int i = 0; i < actions.size(); ++i)
            prompts[i] = actions.get(i).notation(dom);
        return prompts;
    }

    /**
     * Returns how many pieces the click selects from the stack on the given cell, or 0 when no
     * layer was hit.
     */
    int stackHeightFromClick(Domain dom, int from, int downX, int downY) {
        XYZ pt = posns.get(from);
        // Positions are cell centres, so adding half a cell makes dx and dy relative to the cell's
        // top-left corner.
        int dx = downX - pt.x + cellSize / 2;
        int dy = downY - pt.y + cellSize / 2;

        TakGame game = (TakGame) dom;
        int stackHt = game.heights[from];
        int off = TakPiece.calcOff(cellSize, stackHt);
        int topDim = TakPiece.calcTopDim(cellSize, stackHt, off);
        int basePos = TakPiece.calcBasePos(cellSize, stackHt, off, topDim);

        int selection = -1; // bottom up
        boolean isWall = game.isWall(from), isCap = game.isCapstone(from);
        int base = (isWall | isCap) ? 1 : 0; // the wall or capstone shape itself is hit-tested below
        if (stackHt > 1 || (!isWall && !isCap)) {
            // Layer i is a square of side topDim starting at basePos + off*i on both axes;
            // scanning downward lets the smallest hit index win. Example: on a stack of 3, a click
            // inside layers 1 and 0 gives selection 0 and a result of 1.
            for (int i = stackHt - 1 ; i >= base; --i) {
                int s = basePos + off * i;
                if (dx >= s && dx <= s + topDim && dy >= s && dy <= s + topDim) {
                    selection = i;
                }
            }
        }

        // A hit on the wall or capstone shape sets selection 0, so the result becomes 1.
        if (isWall) {
            Shape shape = TakPiece.getWall(topDim, basePos);
            if (shape.contains(dx, dy))
                selection = 0;
        }
        if (isCap) {
            Shape shape = TakPiece.getCapstone(topDim, basePos);
            if (shape.contains(dx, dy))
                selection = 0;
        }

        return selection + 1;
    }

}
