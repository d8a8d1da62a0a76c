/*
 * Action that resolves a pending LOT promotion: promotion is the cell that becomes a tower, and
 * remove1 and remove2 are the two cells LOT.applyAction clears. It reports no source cell and the
 * tower cell as its target, and lists all three cells as key cells for display.
 */
package game.nestor.lot;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

public final class Promotion extends AbstractActionInstance {
    final int promotion;
    final int remove1;
    final int remove2;
    public Promotion(final int promotion, final int remove1, final int remove2) {
        this.promotion = promotion;
        this.remove1 = remove1;
        this.remove2 = remove2;
    }

    @Override
    public int fromCell(final Domain resolver) {
        // -1 marks that no piece moves from another cell.
        return -1;
    }

    @Override
    public int toCell(final Domain resolver) {
        return promotion;
    }

    @Override
    public String notation(final Domain resolver) {
        final Topology t = ((LOT) resolver).topology();
        // The notation is the tower cell followed by the two removed cells, joined by x.
        return t.cellToDescription(promotion) + "x" + t.cellToDescription(remove1) + "x" + t.cellToDescription(remove2);
    }

    @Override
    public ActionDisplayType displayType() {
        return ActionDisplayType.MODIFY;
    }

    @Override
    public int[] keyCells(final Domain resolver) {
        return new int[] {promotion, remove1, remove2};
    }
}
