/*
 * A piece destroys itself together with a target piece. Here `to` holds the target's piece index,
 * not a cell, so toCell looks up the target's current cell in pieceDetails. apply charges the
 * controller calcInvokeCost on the acting piece's cell and dratpCost. It then destroys the acting
 * piece's cell and the target's cell.
 */
package game.NaviaDratp2.actions;

import aiai.core.domain.Domain;

import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDetails;

public class TinyKiggoshiDestroyAction extends NDTranslate {
    public TinyKiggoshiDestroyAction(final int pidx, final int target) {
        super(pidx, target);
    }

    @Override
    public int fromCell(final Domain resolver) {
        final NaviaDratpGame game = (NaviaDratpGame)resolver;
        return game.pieceDetails[this.getPieceIndex()].cell;
    }

    public int toCell(final Domain resolver) {
        final NaviaDratpGame game = (NaviaDratpGame)resolver;
        return game.pieceDetails[this.to].cell;
    }

    @Override
    public String notation(final Domain resolver) {
        final NaviaDratpGame game = (NaviaDratpGame)resolver;
        return game.pieceDescriptor(this.getPieceIndex()) + " destroys " + game.pieceDescriptor(this.to);
    }

    @Override
    public void apply(final NaviaDratpGame game) {
        final PieceDetails pd = game.pieceDetails[this.getPieceIndex()];
        // The cost is taken while the acting piece is still on its cell, because destroy follows.
        game.updateGyullasPool(pd.controller, -game.calcInvokeCost(pd.cell, pd.piece.dratpCost));

        game.consecutivePasses = 0;

        game.destroy(pd.cell);
        // The target's cell is looked up only here, after the acting piece has already been
        // destroyed.
        game.destroy(game.pieceDetails[this.to].cell);
    }

    public NDActionType actionType() {
        return NDActionType.DRATP;
    }

    public boolean isCapture() {
        return false;
    }
}
