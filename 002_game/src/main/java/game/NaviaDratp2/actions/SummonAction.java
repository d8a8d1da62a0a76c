/*
 * Brings an off-board piece onto cell `to` through game.summon. fromCell finds the piece's keep
 * slot. It counts how many pieces listed before pidx in I_MASEITAI for the mover are off the
 * board, then uses that count to index KEEP_CELLS. With one off-board piece ahead of it, the
 * source is KEEP_CELLS[mover][1].
 */
package game.NaviaDratp2.actions;

import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

import game.NaviaDratp2.Constants;
import game.NaviaDratp2.NaviaDratpGame;

public class SummonAction extends NDTranslate {
    public SummonAction(final int pidx, final int to) {
        super(pidx, to);
    }

    @Override
    public int fromCell(final Domain resolver) {
        final NaviaDratpGame game = (NaviaDratpGame)resolver;

        int offCount = 0;
        for (final int i : Constants.I_MASEITAI[game.mover]) {
            if (i == this.getPieceIndex()) {
                break;
            }
            if (game.pieceDetails[i].isOff()) {
                ++offCount;
            }
        }

        return Constants.KEEP_CELLS[game.mover][offCount];
    }

    @Override
    public String notation(final Domain resolver) {
        final NaviaDratpGame game = (NaviaDratpGame)resolver;
        final Topology topology = game.topology();

        // Unlike the other notations here, this one prints the piece's name instead of its
        // descriptor, and it uses `to` directly as the destination cell.
        return "Summon " + game.pieceDetails[this.pidx].piece.name() + " to " + topology.cellToDescription(this.to);
    }

    @Override
    public void apply(final NaviaDratpGame game) {
        game.consecutivePasses = 0;

        game.summon(this.pidx, this.to);
    }

    public NDActionType actionType() {
        return NDActionType.SUMMON;
    }

    public boolean isCapture() {
        return false;
    }
}
