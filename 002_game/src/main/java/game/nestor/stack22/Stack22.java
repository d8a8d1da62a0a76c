/*
 * Names the shape set for a PolyStackingGame and maps pieces kept off the board to position
 * indices past the board cells. Those indices form a grid twelve wide, MAX_ORIENTATIONS, that
 * Stack22Board lays out; offCell puts a shape's index on the row and its orientation on the
 * column, and OPPT_CELLS marks a separate block inside the same grid.
 */
package game.nestor.stack22;

import aiai.core.utility.FactoryException;

import game.nestor.common.PolyStackingGame;
import game.nestor.common.Polyomino;

public class Stack22 extends PolyStackingGame {

    final static int MAX_ORIENTATIONS = Constants.SYMMETRY_NONE.length;
    final static int OPPT_OFF_X = 8;
    final static int OPPT_OFF_Y = 7;

    public Stack22() {
        super();
    }

    @Override
    public Stack22 deepCopy() {
        return new Stack22(this);
    }

    public Stack22(Stack22 that) {
        super(that);
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
    }

    /**
     * Row-major offsets in that 12-wide grid, covering columns 8 to 10 and rows 7 to 14: the first
     * is 7*12+8 = 92 and the last 14*12+10 = 178.
     */
    final static int OPPT_CELLS[] = {
        OPPT_OFF_Y * MAX_ORIENTATIONS + OPPT_OFF_X + 0,
        OPPT_OFF_Y * MAX_ORIENTATIONS + OPPT_OFF_X + 1,
        OPPT_OFF_Y * MAX_ORIENTATIONS + OPPT_OFF_X + 2,
        (OPPT_OFF_Y + 1) * MAX_ORIENTATIONS + OPPT_OFF_X + 0,
        (OPPT_OFF_Y + 1) * MAX_ORIENTATIONS + OPPT_OFF_X + 1,
        (OPPT_OFF_Y + 1) * MAX_ORIENTATIONS + OPPT_OFF_X + 2,
        (OPPT_OFF_Y + 2) * MAX_ORIENTATIONS + OPPT_OFF_X + 0,
        (OPPT_OFF_Y + 2) * MAX_ORIENTATIONS + OPPT_OFF_X + 1,
        (OPPT_OFF_Y + 2) * MAX_ORIENTATIONS + OPPT_OFF_X + 2,
        (OPPT_OFF_Y + 3) * MAX_ORIENTATIONS + OPPT_OFF_X + 0,
        (OPPT_OFF_Y + 3) * MAX_ORIENTATIONS + OPPT_OFF_X + 1,
        (OPPT_OFF_Y + 3) * MAX_ORIENTATIONS + OPPT_OFF_X + 2,
        (OPPT_OFF_Y + 4) * MAX_ORIENTATIONS + OPPT_OFF_X + 0,
        (OPPT_OFF_Y + 4) * MAX_ORIENTATIONS + OPPT_OFF_X + 1,
        (OPPT_OFF_Y + 4) * MAX_ORIENTATIONS + OPPT_OFF_X + 2,
        (OPPT_OFF_Y + 5) * MAX_ORIENTATIONS + OPPT_OFF_X + 0,
        (OPPT_OFF_Y + 5) * MAX_ORIENTATIONS + OPPT_OFF_X + 1,
        (OPPT_OFF_Y + 5) * MAX_ORIENTATIONS + OPPT_OFF_X + 2,
        (OPPT_OFF_Y + 6) * MAX_ORIENTATIONS + OPPT_OFF_X + 0,
        (OPPT_OFF_Y + 6) * MAX_ORIENTATIONS + OPPT_OFF_X + 1,
        (OPPT_OFF_Y + 6) * MAX_ORIENTATIONS + OPPT_OFF_X + 2,
        (OPPT_OFF_Y + 7) * MAX_ORIENTATIONS + OPPT_OFF_X + 0,
        (OPPT_OFF_Y + 7) * MAX_ORIENTATIONS + OPPT_OFF_X + 1,
        (OPPT_OFF_Y + 7) * MAX_ORIENTATIONS + OPPT_OFF_X + 2,
    };

    @Override
    public int offCell(Polyomino s, int[] op) {
        // Orientation arrays are matched by reference, not by content; if none matches, oidx stays
        // 0, and if several matched the last would win.
        int oidx = 0;
        for (int i = 0; i < s.getOrientations().length; i++) {
            if (op == s.getOrientations()[i]) {
                oidx = i;
            }
        }
        // For example, shape index 3 in orientation 2 lands at cellCount + 38, row 3 and column 2
        // of the off-board grid.
        return topology.cellCount()
                + s.getIndex() * MAX_ORIENTATIONS
                + oidx;
    }

    @Override
    public Polyomino[] getAllShapes() {
        return Shapes.values();
    }

    @Override
    public int opptTitleCell() {
        return topology.cellCount() + OPPT_CELLS[0];
    }

    @Override
    public int opptOffCell(int sidx) {
        // sidx must lie in 0..23 or the array access throws; sidx 0 gives the same cell as
        // opptTitleCell.
        return topology.cellCount() + OPPT_CELLS[sidx];
    }

}
