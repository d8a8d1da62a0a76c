/*
 * One piece, the instigator, teleports another piece to a cell and is then destroyed. The
 * instigator's controller pays calcInvokeCost, based on the instigator's cell and its dratpCost.
 * The piece pidx then moves to `to`, and destroy clears the instigator's cell. keyCells lists the
 * moved piece's current cell, the destination and the instigator's cell.
 */
package game.NaviaDratp2.actions;

import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDetails;

public class PejojinTeleportOtherAction extends NDTranslate {
    /**
     * This is the index of the piece whose ability is used; pidx is the piece that gets moved.
     */
    final int instigator;

    public PejojinTeleportOtherAction(final int instigator, final int pidx, final int to) {
        super(pidx, to);
        this.instigator = instigator;
    }

    @Override
    public int fromCell(final Domain resolver) {
        final NaviaDratpGame game = (NaviaDratpGame)resolver;
        return game.pieceDetails[this.getPieceIndex()].cell;
    }

    @Override
    public int[] keyCells(final Domain resolver) {
        final NaviaDratpGame game = (NaviaDratpGame)resolver;
        return new int[] { this.fromCell(resolver), this.to, game.pieceDetails[this.instigator].cell };
    }

    @Override
    public String notation(final Domain resolver) {
        final NaviaDratpGame game = (NaviaDratpGame)resolver;
        final Topology topology = game.topology();

        return game.pieceDescriptor(this.instigator) + " teleports " + game.pieceDescriptor(this.getPieceIndex()) + " >> " + topology.cellToDescription(this.toCell(resolver));
    }

    @Override
    public void apply(final NaviaDratpGame game) {
        game.consecutivePasses = 0;

        final PieceDetails detail = game.pieceDetails[this.instigator];
        // The cost is based on the instigator, not on the moved piece, and it is paid before
        // anything on the board changes.
        game.updateGyullasPool(detail.controller, -game.calcInvokeCost(detail.cell, detail.piece.dratpCost));

        game.movePiece(game.pieceDetails[this.pidx].cell, this.to);
        // The instigator is not moved, so detail.cell still holds its position here.
        game.destroy(detail.cell);
    }

    public NDActionType actionType() {
        return NDActionType.DRATP;
    }

    public boolean isCapture() {
        return false;
    }
}
