/*
 * Moves a piece to a target cell as an INVOKE action. Unlike the DRATP actions in this package,
 * the cost charged to the controller's gyullas pool uses the piece's invokeCost. It is worked out
 * from the piece's current cell before the move. The piece's state is left unchanged.
 */
package game.NaviaDratp2.actions;

import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDetails;

public class SchmidtTeleportAction extends NDTranslate {
    public SchmidtTeleportAction(final int pidx, final int to) {
        super(pidx, to);
    }

    @Override
    public String notation(final Domain resolver) {
        final NaviaDratpGame game = (NaviaDratpGame)resolver;
        final Topology topology = game.topology();

        return game.pieceDescriptor(this.getPieceIndex()) + " >> " + topology.cellToDescription(this.toCell(resolver));
    }

    @Override
    public void apply(final NaviaDratpGame game) {
        final PieceDetails pd = game.pieceDetails[this.getPieceIndex()];
        // The cost is read from pd.cell while the piece still sits on its starting cell.
        game.updateGyullasPool(pd.controller, -game.calcInvokeCost(pd.cell, pd.piece.invokeCost));

        final int from = pd.cell;
        // Like the other actions here, consecutivePasses is reset.
        game.consecutivePasses = 0;
        game.movePiece(from, this.to);
    }

    public NDActionType actionType() {
        return NDActionType.INVOKE;
    }

    public boolean isCapture() {
        return false;
    }
}
