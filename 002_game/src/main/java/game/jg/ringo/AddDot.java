/*
 * A Ringo action with index 1001 that places a dot at a column and row. The coordinates are turned
 * into a cell id only when a Ringo resolver is given, through toCellId, and that single cell is
 * the target, the only key cell and the subject of the notation. There is no source cell and no
 * relative hash.
 */
package game.jg.ringo;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;

public class AddDot implements ActionInstance {

    /**
     * The action keeps board coordinates, not a cell id, so the id depends on the Ringo instance
     * that resolves it.
     */
    final int col;
    final int row;


    public static final int IDX = 1001;


    public AddDot(int col, int row) {
        this.col = col;
        this.row = row;
    }


    @Override
    public int priority() {
        return 0;
    }


    @Override
    public boolean isPass() {
        return false;
    }


    @Override
    public boolean isSwapSides() {
        return false;
    }


    @Override
    public <T extends Domain> boolean isKeyCell(T resolver, int cell) {
        // Only the target cell counts as a key cell, since a placement has no source.
        int thisCell = toCell(resolver);
        if (thisCell == cell) {
            return true;
        }

        return false;
    }


    @Override
    public <T extends Domain> boolean isKeyCode(T resolver, int code) {
        return false;
    }


    @Override
    public <T extends Domain> int fromCell(T resolver) {
        // Minus one means the placement starts from no cell.
        return -1;
    }


    @Override
    public <T extends Domain> int toCell(T resolver) {
        // Any resolver that is not a Ringo fails this cast.
        Ringo game = (Ringo) resolver;
        return game.toCellId(col, row) ;
    }


    @Override
    public <T extends Domain> int[] keyCells(T resolver) {
        return new int[]{toCell(resolver)};
    }


    @Override
    public <T extends Domain> long relativeHash(T resolver) {
        // Minus one is returned for every instance, with no hash drawn from the position.
        return -1L;
    }


    @Override
    public <T extends Domain> String notation(T resolver) {
        Ringo game = (Ringo) resolver;
        // The notation is the topology's description of the target cell alone.
        return game.topology().cellToDescription(toCell(resolver));
    }


    @Override
    public ActionDisplayType displayType() {
        return ActionDisplayType.ADD;
    }


    @Override
    public ActionDisplayStyle displayStyle() {
        return ActionDisplayStyle.DEFAULT;
    }


    @Override
    public int idx() {
        return IDX;
    }

}
