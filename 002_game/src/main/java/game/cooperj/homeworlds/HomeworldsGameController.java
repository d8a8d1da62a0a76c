/*
 * Turns a mouse drag on the board into the notation of every legal move it could mean. The
 * released and pressed points are each resolved to candidate positions. Each generated action is
 * kept if its source matches the pressed positions and its destination matches the released ones,
 * using a comparison chosen by action type. Source and destination come from the action's fromCell
 * and toCell, which return board positions such as a piece's own slot, a bank slot or a system
 * centre.
 */
package game.cooperj.homeworlds;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

import game.GameController;

import java.util.ArrayList;
import java.util.List;

public class HomeworldsGameController extends GameController {

    /**
     * Number of positions in each system-offset block of the board layout; matchCentre reduces a
     * position to its system cell modulo this value.
     */
    private static final int CELL_COUNT = 20;
    
    public HomeworldsGameController(final Game game, final int defaultLength, final int defaultWidth) {
        super(game, defaultLength, defaultWidth);
    }

    @Override
    public String[] clickActions
            (final Drawer drawer,
             final Domain resolver,
             final int pressedCashX,
             final int pressedCashY,
             final int releasedCashX,
             final int releasedCashY,
             final int draggedFromX,
             final int draggedFromY,
             final boolean add) {
        // Ignore presses outside the board area
        int[] cashOut = closestCell(resolver, releasedCashX, releasedCashY, false);
        // Null, an empty array or a lone -1 all mean no position was hit. The released point is
        // checked first, then the pressed one with the final flag set.
        if (cashOut == null || cashOut.length == 0 || (cashOut.length == 1 && cashOut[0] == -1)) {
            return null;
        }
        int[] cashIn = closestCell(resolver, pressedCashX, pressedCashY, true);
        if (cashIn == null || cashIn.length == 0 || (cashIn.length == 1 && cashIn[0] == -1)) {
            return null;
        }

        final List<? extends ActionInstance> allMoves = resolver.generateActions();
        final List<ActionInstance> actions = new ArrayList();
        for (final ActionInstance move : allMoves) {
            if (isMatch(resolver, move, cashIn, cashOut)) {
                actions.add(move);
            }
        }

        // Returns an empty array, not null, when the drag lands on positions but no action fits.
        final String[] prompts = new String[actions.size()];
        for (int A = 0; A < actions.size(); ++A) {
            prompts[A] = actions.get(A).notation(resolver);
        }

        return prompts;
    }

    private static final boolean isMatch
            (final Domain resolver, final ActionInstance move, final int[] cashIn, final int[] cashOut) {
        // Each action type chooses how its endpoints are compared: exact position for piece slots
        // and bank slots, and system-centre reduction for builds, added pieces and travel
        // destinations. Unknown types never match.
        switch (move.idx()) {
        case AddPiece.IDX:
        case Build.IDX: {
            return matchOff(move.fromCell(resolver), cashIn) && matchCentre(move.toCell(resolver), cashOut);
        }

        case Capture.IDX:
        case Sacrifice.IDX: {
            return matchTarget(move.fromCell(resolver), cashIn) && matchTarget(move.toCell(resolver), cashOut);
        }

        case Trade.IDX: {
            return matchOff(move.fromCell(resolver), cashIn) && matchTarget(move.toCell(resolver), cashOut);
        }

        case Discovery.IDX: {
            return matchTarget(move.fromCell(resolver), cashIn) && matchOff(move.toCell(resolver), cashOut);
        }

        case Travel.IDX: {
            return matchTarget(move.fromCell(resolver), cashIn) && matchCentre(move.toCell(resolver), cashOut);
        }

        case Catastrophe.IDX: {
            // A catastrophe matches when both the pressed and the released point hit any of its
            // key cells, so a drag within the affected area selects it.
            return matchAny(move.keyCells(resolver), cashIn) && matchAny(move.keyCells(resolver), cashOut);
        }

        default: {
            return false;
        }
        }
    }

    /**
     * True when the two arrays share at least one value; an empty array on either side never
     * matches.
     */
    private static final boolean matchAny(final int[] testCells, final int[] cells) {
        for (final int cell : cells) {
            for (final int tcell : testCells) {
                if (cell == tcell) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exact membership test of a piece's target position among the hit positions.
     */
    private static final boolean matchTarget(final int testCell, final int[] cells) {
        for (final int cell : cells) {
            if (cell == testCell) {
                return true;
            }
        }
        return false;
    }

    private static final boolean matchCentre(final int testCell, final int[] cells) {
        // Only positions inside the system blocks count. For example, position 47 reduces to 47 %
        // 20 = 7 and matches cell 7, provided 47 is below the block limit. Spare-piece slots
        // beyond the limit are ignored.
        final int max = Constants.SYSTEM_OFFSETS.length * CELL_COUNT;
        for (final int cell : cells) {
            if (cell < max) {
                if ((cell % CELL_COUNT) == testCell) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exact membership test of a bank slot among the hit positions.
     */
    private static final boolean matchOff(final int testCell, final int[] cells) {
        for (final int cell : cells) {
            if (cell == testCell) {
                return true;
            }
        }
        return false;
    }

}
