/*
 * An instigator piece brings a dead piece back onto the board at `to` and is then destroyed. The
 * instigator's controller pays calcInvokeCost on its own cell and dratpCost. game.resurrect then
 * places the dead piece, and destroy clears the instigator's cell. fromCell finds the dead piece's
 * slot among the mover's graveyard cells, and keyCells joins that slot with the destination and
 * the instigator's cell.
 */
package game.NaviaDratp2.actions;

import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

import game.NaviaDratp2.Constants;
import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDetails;

public class ResurrectAction extends NDTranslate {
    final int instigator;

    public ResurrectAction(final int instigator, final int pidx, final int to) {
        super(pidx, to);
        this.instigator = instigator;
    }

    public int fromCell(final Domain resolver) {
        final NaviaDratpGame game = (NaviaDratpGame)resolver;

        // This counts the dead pieces that come before pidx in I_BP for the mover, and the count
        // picks the graveyard slot. For example, with two dead pieces ahead of it, the result is
        // GRAVEYARD_CELLS[mover][2].
        int deadCount = 0;
        for (final int i : Constants.I_BP[game.mover]) {
            if (i == this.getPieceIndex()) {
                break;
            }
            if (game.pieceDetails[i].isDead()) {
                ++deadCount;
            }
        }

        return Constants.GRAVEYARD_CELLS[game.mover][deadCount];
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

        return game.pieceDescriptor(this.instigator) + " resurrects " + game.pieceDetails[this.getPieceIndex()].piece.name() + " to " + topology.cellToDescription(this.toCell(resolver));
    }

    @Override
    public void apply(final NaviaDratpGame game) {
        final PieceDetails detail = game.pieceDetails[this.instigator];
        game.updateGyullasPool(detail.controller, -game.calcInvokeCost(detail.cell, detail.piece.dratpCost));

        game.consecutivePasses = 0;

        game.resurrect(this.getPieceIndex(), this.to);
        game.destroy(detail.cell);
    }

    public NDActionType actionType() {
        return NDActionType.DRATP;
    }

    public boolean isCapture() {
        return false;
    }
}
