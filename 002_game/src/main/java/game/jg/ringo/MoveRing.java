/*
 * A Ringo action with index 1003 that moves a ring between two coordinate pairs. It works like the
 * dot move: both ends are resolved to cell ids through Ringo.toCellId at call time, both count as
 * key cells, and the notation is source-dash-target. Only the index tells a ring move from a dot
 * move.
 */
package game.jg.ringo;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;

public class MoveRing implements ActionInstance {

    /**
     * The coordinates are stored raw, and cell ids are worked out afresh for each resolver.
     */
    final int scol;
    final int srow;
    final int ecol;
    final int erow;


    public static final int IDX = 1003;


    public MoveRing(int scol, int srow, int ecol, int erow) {
        this.scol = scol;
        this.srow = srow;
        this.ecol = ecol;
        this.erow = erow;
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
        int fCell = fromCell(resolver);
        int tCell = toCell(resolver);

        // True when the cell is the source or the target.
        if (tCell != cell && fCell != cell) {
            return false;
        }

        return true;
    }


    @Override
    public <T extends Domain> boolean isKeyCode(T resolver, int code) {
        return false;
    }


    @Override
    public <T extends Domain> int fromCell(T resolver) {
        Ringo game = (Ringo) resolver;
        return game.toCellId(scol, srow);
    }


    @Override
    public <T extends Domain> int toCell(T resolver) {
        Ringo game = (Ringo) resolver;
        return game.toCellId(ecol, erow);
    }


    @Override
    public <T extends Domain> int[] keyCells(T resolver) {
        // The source comes before the target, matching fromCell then toCell.
        return new int[]{fromCell(resolver), toCell(resolver)};
    }


    @Override
    public <T extends Domain> long relativeHash(T resolver) {
        // Minus one is returned for every ring move, with no hash drawn from the move.
        return -1L;
    }


    @Override
    public <T extends Domain> String notation(T resolver) {
        Ringo game = (Ringo) resolver;
        // Both descriptions come from the same topology, joined by a dash.
        return game.topology().cellToDescription(fromCell(resolver)) + "-" + game.topology().cellToDescription(toCell(resolver));
    }


    @Override
    public ActionDisplayType displayType() {
        return ActionDisplayType.TRANSLATE;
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
