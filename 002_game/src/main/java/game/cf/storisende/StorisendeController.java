/*
 * Turns pointer positions into board cell indices and press/release pairs into the notation of
 * matching legal actions. forceReset copies every board skin's cell positions into posns and keeps
 * the smallest cell size as the click radius; resetIfDirty repeats that whenever the game's isZoom
 * differs from the flag last seen. closestCell finds the nearest position, and clickActions calls
 * it for the release and the press before filtering the domain's generated actions.
 */
package game.cf.storisende;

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

public class StorisendeController implements Controller {

    /**
     * Positions gathered from all board skins in skin order; a list index is used as a cell index,
     * and null entries mean a cell with no position.
     */
    protected final List<XYZ> posns;
    protected int cellSize;

    // debug flag
    private static final boolean DEBUG = false;
    /**
     * Zoom state of the game when posns was last rebuilt. It starts false although the constructor
     * already rebuilt, so a game that starts zoomed is rebuilt once more on first use.
     */
    public boolean isZoom = false;



    public StorisendeController(Game game, int width, int height) {
        posns = new ArrayList<>();
        // Starts at the width, which is kept when no board skin gives a cell size.
        this.cellSize = width;

        // Generate board contents etc so we know how to compute actions.
        forceReset(game);
    }

    /**
     * Rebuilds only when the zoom flag changed, and records the flag after the rebuild.
     */
    private void resetIfDirty(Storisende game) {
        if (isZoom == game.isZoom){
            return;
        }

        // Needs a reset.
        forceReset(game);
        isZoom = game.isZoom;
    }
    void forceReset(Game game) {
        posns.clear();
        // Only board skins that return positions count towards the size; if none does, cellSize
        // keeps its earlier value.
        int minCellSize = Integer.MAX_VALUE;
        List<Skin> skins = game.skins();
        for (Skin s : skins) {
            if (s instanceof BoardSkin) {
                BoardSkin bs = (BoardSkin)s;
                List<XYZ> positions = bs.getPositions();
                if (positions != null) {
                    posns.addAll(positions);
                    minCellSize = Math.min(minCellSize, bs.getCellSize());
                }
            }
        }
        if (minCellSize != Integer.MAX_VALUE) {
            cellSize = minCellSize;
        }
    }

    /**
     * @return the list of candidates where a cell of radius 'cellSize' could have been clicked. Could be several
     * because the visual centre may not be the real centre.
     */
    @Override
    public int[] closestCell(Domain dom, int x, int y, boolean isPress) {
        if (x < 0 || y < 0) return null;
        resetIfDirty((Storisende)dom);
        int bestChoice = -1;
        // A position counts only if strictly closer than one cellSize: with cellSize 40, squared
        // distances below 1600.
        int rangeSqrd = cellSize * cellSize;
        int minDistSqrd = rangeSqrd;
        for (int p = 0; p < posns.size(); ++p) {
            XYZ pt = posns.get(p);
            if (pt != null) {
                int dx = pt.x - x;
                int dy = pt.y - y;
                int distSqrd = dx * dx + dy * dy;
                if (distSqrd < minDistSqrd){
                    minDistSqrd = distSqrd;
                    bestChoice = p;
                }
            }
        }
        // The second pass gathers every position within the best squared distance plus 25. That
        // widens the squared distance rather than the radius: a best match 10 pixels away admits
        // points up to about 11.2 pixels away.
        int choiceRangeSqrd = 5 * 5;

        List<Integer> choices = new ArrayList<>();
        int maxLevel = 0;
        for (int p = 0; p < posns.size(); ++p) {
            XYZ pt = posns.get(p);
            if (pt != null) {
                int dx = pt.x - x;
                int dy = pt.y - y;
                int distSqrd = dx * dx + dy * dy;
                if (distSqrd <= minDistSqrd + choiceRangeSqrd){
                    choices.add(p);
                    // maxLevel takes the z of the last candidate with positive z, so it is
                    // non-zero whenever any candidate lies above level 0.
                    if (pt.z > 0){
                        maxLevel =  pt.z;
                    }
                }
            }
        }
        // Returns null when nothing was within cellSize, even if the wider second pass found
        // candidates.
        if (bestChoice < 0) {
            return null;
        }
        // A single candidate, or candidates all at level 0, yield only the nearest cell; otherwise
        // all candidates are returned in posns order, not by distance.
        if (choices.size() == 1) {
            return new int[]{bestChoice};
        }

        // With only one level, be exact.
        if (maxLevel == 0) {
            return new int[]{bestChoice};
        }

        // Convert to array.
        int[] result = new int[choices.size()];
        for (int i=0; i< choices.size(); ++i) {
            result[i] = choices.get(i);
        }
        return result;
    }

    @Override
    public String[] clickActions(Drawer drawer, Domain dom, int downX, int downY, int upX, int upY, int lastUpX, int lastUpY, boolean isFlip) {

        resetIfDirty((Storisende)dom);

        // Both the release and the press must resolve to exactly one cell; an empty or ambiguous
        // pick gives null.
        int[] cellUp = closestCell(dom, upX, upY, false);
        if (cellUp == null || cellUp.length > 1) {
            return null;
        }

        int[] cellDown = closestCell(dom, downX, downY, true);
        if (cellDown == null || cellDown.length > 1) {
            return null;
        }

        // For each possible action, see it matches.
        List<? extends ActionInstance> allMoves;
        try {
            // A failure while generating actions is printed and reported as null.
            allMoves = dom.generateActions();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        List<ActionInstance> actions = new ArrayList<>();
        for (ActionInstance ai : allMoves) {
            // What if they match exactly?
            if (ai.fromCell(dom) == cellDown[0] && ai.toCell(dom) == cellUp[0]) {
                actions.add(ai);
            } else if (ai.fromCell(dom) == -1 && ai.toCell(dom) == cellUp[0] && ai.toCell(dom) == cellDown[0]) {
                actions.add(ai);
            }
        }

        // The result is an empty array, not null, when actions were generated but none matched.
        String[] prompts = new String[actions.size()];
        for (int i=0; i<actions.size(); ++i){
            prompts[i] = actions.get(i).notation(dom);
        }
        return prompts;
    }
}
