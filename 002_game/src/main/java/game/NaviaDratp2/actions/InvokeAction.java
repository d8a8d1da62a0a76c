/*
 * Fires a piece's invoke effect without moving it. It pays the cost that calcInvokeCost derives
 * from the piece's cell and invokeCost, taken from the controller's pool, then calls the
 * definition's onInvoke hook. Its option code comes from the same PIDX_TO_OPTION table that
 * DratpAction uses.
 */
package game.NaviaDratp2.actions;

import aiai.core.action.hashless.Option;
import aiai.core.domain.Domain;

import game.NaviaDratp2.Constants;
import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDetails;

/**
 * Trigger some special effects of a piece
 */
public class InvokeAction extends Option implements NaviaDratpAction {

    private final int instigator;

    public InvokeAction(int pidx) {
        // pidx must index both PIDX_TO_OPTION and game.pieceDetails.
        super(Constants.PIDX_TO_OPTION[pidx], null);
        instigator = pidx;
    }

    @Override
    public int fromCell(Domain resolver) {
        NaviaDratpGame game = (NaviaDratpGame) resolver;
        // fromCell and toCell both give the current cell, because invoking does not move the
        // piece.
        return game.pieceDetails[getPieceIndex()].cell;
    }

    @Override
    public int toCell(Domain resolver) {
        NaviaDratpGame game = (NaviaDratpGame) resolver;
        return game.pieceDetails[getPieceIndex()].cell;
    }

    @Override
    public String notation(Domain resolver) {
        NaviaDratpGame game = (NaviaDratpGame) resolver;
        return "Invoke " +game.pieceDescriptor(getPieceIndex());
    }

    @Override
    public int getPieceIndex() {
        return this.instigator;
    }

    @Override
    public boolean isCapture() {
        return false;
    }

    @Override
    public void apply(NaviaDratpGame game) {
        //reset no-dratp pass constraint
        game.consecutivePasses = 0;
        // Payment comes before onInvoke, so the effect runs against the already reduced pool.
        // Unlike DratpAction, there is no separate flat-cost case for Navia.
        PieceDetails pd = game.pieceDetails[getPieceIndex()];
        //pay cost
        game.updateGyullasPool(pd.controller, -game.calcInvokeCost(pd.cell, pd.piece.invokeCost));
        //invoke piece
        pd.piece.onInvoke(game, getPieceIndex(), this);
    }

    @Override
    public NDActionType actionType() {
        return NDActionType.INVOKE;
    }
}
