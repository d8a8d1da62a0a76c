/*
 * A Skjuub action that moves a piece from one cell to another and carries a signature value given
 * by whoever creates it.
 */
package game.Skjuub;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class SkjuubSlideAction extends Translate implements SkjuubAction {
    private final int signature;

    public SkjuubSlideAction(long hash, int signature, int from, int to) {
        super(hash, from, to);
        this.signature = signature;
    }

    @Override
    public int getSignature() {
        return signature;
    }

    @Override
    public String notation(Domain resolver) {
        Topology t = ((Game) resolver).topology();
        // The notation joins the descriptions of the source cell and the target cell with no
        // separator.
        return t.cellToDescription(fromCell(resolver)) + t.cellToDescription(toCell(resolver));
    }

    @Override
    public SkjuubActionType getActionType() {
        return SkjuubActionType.SLIDE;
    }

}
