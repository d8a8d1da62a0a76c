/*
 * Pays a dratp cost, moves the piece to a chosen cell and marks it DRATPED, all in one action. It
 * reuses the pidx and to fields from NDTranslate. Unlike DratpAction, it has no flat-cost case for
 * Navia and calls no onDratp hook.
 */
package game.NaviaDratp2.actions;

import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDetails;
import game.NaviaDratp2.PieceState;

public class DratpAndTeleportAction extends NDTranslate {

    public DratpAndTeleportAction(int pidx, int to) {
        super(pidx, to);
    }

    @Override
    public int fromCell(Domain resolver) {
        NaviaDratpGame game = (NaviaDratpGame)resolver;
        // The cell is read live, so fromCell gives the start cell only before apply runs;
        // afterwards it returns to.
        return game.pieceDetails[getPieceIndex()].cell;
    }

    @Override
    public String notation(Domain resolver) {
        NaviaDratpGame game = (NaviaDratpGame) resolver;
        Topology t =  game.topology();
        return game.pieceDescriptor(getPieceIndex())+" >> "+ t.cellToDescription(toCell(resolver));
    }

    @Override
    public void apply(NaviaDratpGame game) {
        //reset no-dratp pass constraint
        game.consecutivePasses = 0;
        // The cost is worked out from pd.cell before the move, so the price depends on the
        // starting cell, not the destination.
        PieceDetails pd = game.pieceDetails[getPieceIndex()];
        //pay cost
        game.updateGyullasPool(pd.controller, -game.calcInvokeCost(pd.cell, pd.piece.dratpCost));
        //move piece
        int from = pd.cell;
        // The move comes before the state change, so the piece is already on its new cell when it
        // becomes DRATPED.
        game.movePiece(from, to);
        //dratp
        game.setPieceState(pidx, PieceState.DRATPED);
    }

    @Override
    public NDActionType actionType() {
        return NDActionType.DRATP;
    }

    @Override
    public boolean isCapture() {
        return false;
    }
}
