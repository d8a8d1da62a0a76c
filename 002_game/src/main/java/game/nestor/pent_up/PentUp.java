/*
 * Pent Up variant of the polyomino stacking game. It supplies the shape set and the numbering of
 * cells placed after the board's own cells. Those extra cells form a grid eight slots wide, one
 * slot per orientation. Each shape uses the row given by its index. A block three cells wide and
 * four rows deep, starting at column 5 of row 7, holds the opponent cells.
 */
package game.nestor.pent_up;

import aiai.core.utility.FactoryException;

import game.nestor.common.PolyStackingGame;
import game.nestor.common.Polyomino;

public class PentUp extends PolyStackingGame
{
    /**
     * Eight, from the no-symmetry set, so that each row of the off-board grid has a slot for every
     * possible orientation.
     */
    static final int MAX_ORIENTATIONS = Constants.SYMMETRY_NONE.length;

    static final int OPPT_OFF_X = 5;
    static final int OPPT_OFF_Y = 7;

    public PentUp()
    {
    }

    @Override
    public PentUp deepCopy()
    {
        return new PentUp(this);
    }

    public PentUp(PentUp that)
    {
        super(that);
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);
    }

    /**
     * Row-major, in the eight-wide off-board grid. The first entry is 7 * 8 + 5 = 61 and the last
     * is 10 * 8 + 7 = 87, twelve cells in all.
     */
    static final int[] OPPT_CELLS = new int[] { OPPT_OFF_Y * MAX_ORIENTATIONS + OPPT_OFF_X + 0, OPPT_OFF_Y * MAX_ORIENTATIONS + OPPT_OFF_X + 1, OPPT_OFF_Y * MAX_ORIENTATIONS + OPPT_OFF_X + 2,
                                                (OPPT_OFF_Y + 1) * MAX_ORIENTATIONS + OPPT_OFF_X + 0, (OPPT_OFF_Y + 1) * MAX_ORIENTATIONS + OPPT_OFF_X + 1, (OPPT_OFF_Y + 1) * MAX_ORIENTATIONS + OPPT_OFF_X + 2,
                                                (OPPT_OFF_Y + 2) * MAX_ORIENTATIONS + OPPT_OFF_X + 0, (OPPT_OFF_Y + 2) * MAX_ORIENTATIONS + OPPT_OFF_X + 1, (OPPT_OFF_Y + 2) * MAX_ORIENTATIONS + OPPT_OFF_X + 2,
                                                (OPPT_OFF_Y + 3) * MAX_ORIENTATIONS + OPPT_OFF_X + 0, (OPPT_OFF_Y + 3) * MAX_ORIENTATIONS + OPPT_OFF_X + 1, (OPPT_OFF_Y + 3) * MAX_ORIENTATIONS + OPPT_OFF_X + 2, };

    @Override
    public int offCell(Polyomino s, int[] op)
    {
        // Orientations are matched by reference, not by contents. An array not found among the
        // shape's orientations falls back to slot 0.
        int oidx = 0;

        for (int i = 0; i < s.getOrientations().length; ++i)
        {
            if (op == s.getOrientations()[i])
                oidx = i;
        }

        // For example, on a 100-cell board, shape index 2 in orientation 3 maps to 100 + 16 + 3 =
        // 119.
        return topology.cellCount() + s.getIndex() * MAX_ORIENTATIONS + oidx;
    }

    @Override
    public Polyomino[] getAllShapes()
    {
        return Shapes.values();
    }

    @Override
    public int opptTitleCell()
    {
        // Uses the same cell as opptOffCell(0).
        return topology.cellCount() + OPPT_CELLS[0];
    }

    @Override
    public int opptOffCell(int sidx)
    {
        // sidx must be 0 to 11, the length of OPPT_CELLS.
        return topology.cellCount() + OPPT_CELLS[sidx];
    }
}
