/*
 * A pass that can be tied to a piece. When instigator is zero or more, fromCell and toCell both
 * give that piece's cell, so the pass reads as the piece staying put. A negative instigator, as in
 * the -1 that TaguMovePieceGenerator adds when it produced no actions, makes the cell lookups fall
 * back to VoluntaryPass.
 */
package game.NaviaDratp2.actions;

import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.Domain;

import game.NaviaDratp2.NaviaDratpGame;

public class Pass extends VoluntaryPass implements NaviaDratpAction {
    /**
     * This is an index into game.pieceDetails, or negative for a pass that no piece triggered.
     */
    final int instigator;

    public Pass(final int instigator) {
        this.instigator = instigator;
    }

    public int fromCell(final Domain resolver) {
        if (this.instigator >= 0) {
            final NaviaDratpGame game = (NaviaDratpGame)resolver;
            return game.pieceDetails[this.instigator].cell;
        } else {
            return super.fromCell(resolver);
        }
    }

    public int toCell(final Domain resolver) {
        if (this.instigator >= 0) {
            final NaviaDratpGame game = (NaviaDratpGame)resolver;
            return game.pieceDetails[this.instigator].cell;
        } else {
            return super.toCell(resolver);
        }
    }

    @Override
    public String notation(final Domain resolver) {
        return super.notation(resolver);
    }

    @Override
    public int getPieceIndex() {
        return this.instigator;
    }

    @Override
    public void apply(final NaviaDratpGame game) {
        // Only this counter changes; every other action resets it to 0.
        ++game.consecutivePasses;
    }

    public NDActionType actionType() {
        return NDActionType.PASS;
    }

    public boolean isCapture() {
        return false;
    }
}
