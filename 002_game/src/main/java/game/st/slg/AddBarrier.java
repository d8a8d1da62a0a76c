package game.st.slg;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

/**
 * Action to place a barrier on one side of a cell. The cell is held by the base Add action and the side as a
 * direction index.
 */
public class AddBarrier extends Add
{
    /**
     * Side of the cell as a direction index; it picks the wall bit on the board and the edge
     * position used for display.
     */
    final int barrierD ;

    public AddBarrier(int cell, int barrierD)
    {
        super(cell);
        this.barrierD = barrierD;
    }

    /**
     * Maps the action to the display position of the edge, not the cell itself, so the placed wall
     * is highlighted.
     */
    @Override
    public int toCell(Domain resolver)
    {
        Topology t = ((Game)resolver).topology();
        return SLGBoard.internalToDisplay(t,cell(),barrierD);
    }

    @Override
    public String notation(Domain resolver)
    {
        Topology t = ((Game)resolver).topology();
        return t.cellToDescription(cell())+t.directionName(barrierD);
    }
}
