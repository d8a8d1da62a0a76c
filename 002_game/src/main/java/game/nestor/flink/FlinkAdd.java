/*
 * Represents one move that places a piece made of several cells at once. The move holds a
 * precomputed hash contribution, an anchor cell and an orientation. FlinkGame.generateActions
 * creates these moves, and FlinkGame.applyAction reads the cell and orientation fields directly to
 * fill the board. The from cell is a pseudo cell that depends only on the orientation, and the to
 * cell is the anchor.
 */
package game.nestor.flink;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

/**
 * ActionInstance for a move that just adds new cells.
 */
public final class FlinkAdd implements ActionInstance {

    /**
     * Hash contribution of this move, computed by FlinkGame.calcHash when the move was generated
     * and handed back unchanged by relativeHash.
     */
    final long relhash;
    /**
     * Anchor cell in FlinkGame's 3D numbering, where a cell is its position within a layer plus
     * 100 times the layer.
     */
    final int cell;
    final Orientations orientation;

    public static final int IDX = 1000;

    public FlinkAdd(final long relhash, final int to, final Orientations orientation) {
        this.relhash = relhash;
        this.cell = to;
        this.orientation = orientation;
    }

    @Override public int priority() { return 10; }

    @Override public boolean isPass() { return false; }

    @Override public boolean isSwapSides() { return false; }

    @Override
    public int[] keyCells(final Domain resolver) {
        final int fromCell = fromCell(resolver);
        final int toCell = toCell(resolver);
        // Drops any end that is -1 and collapses equal from and to cells, so the result has zero,
        // one or two entries.
        if (fromCell == -1 && toCell == -1) return new int[0];
        if (fromCell == -1) return new int[] { toCell };
        if (toCell == -1  || fromCell == toCell) return new int[] { fromCell };
        return new int[] { fromCell, toCell } ;
    }

    @Override
    public boolean isKeyCell(final Domain resolver, final int testCell) {
        for( int key : keyCells(resolver)) if (key == testCell) return true;
        return false;
    }

    @Override
    public boolean isKeyCode(final Domain resolver, final int code) {
        return false;
    }

    @Override public long relativeHash(final Domain resolver) { return relhash; }
    /**
     * Adds the orientation's ordinal to the board length, so the from cell lies past the last real
     * cell, with one pseudo cell per orientation. On a 1000-cell board the orientation with
     * ordinal 2 gives 1002.
     */
    @Override public int fromCell(final Domain resolver) { return orientation.ordinal()+((FlinkGame) resolver).board.length; }

    @Override
    public String notation(final Domain resolver) {
        // cell % 100 is the position within a layer and cell / 100 is the layer. Cell 234
        // therefore prints as the orientation name, a dash, the description of cell 34, then T2.
        return( orientation.name() + "-" + ((Game) resolver).topology().cellToDescription(cell % 100) + "T" + cell/100 );
    }

    @Override public int toCell(final Domain resolver) { return cell; }
    @Override public ActionDisplayType displayType() { return ActionDisplayType.ADD; }
    @Override public ActionDisplayStyle displayStyle() { return ActionDisplayStyle.DEFAULT; }
    @Override public int idx() { return IDX; }
}
