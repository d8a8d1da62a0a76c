/*
 * Dratps a piece where it stands. The action is an Option whose code comes from
 * Constants.PIDX_TO_OPTION for the piece index, and it also keeps that index so that cells and
 * notation are read from the live game state. apply charges the dratp cost to the piece's current
 * controller and then passes control to the piece definition's onDratp hook, which carries out the
 * dratp itself.
 */
package game.NaviaDratp2.actions;

import aiai.core.action.hashless.Option;
import aiai.core.domain.Domain;

import game.NaviaDratp2.Constants;
import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDetails;
import game.NaviaDratp2.PieceType;

/**
 * Dratp one piece in place.
 * The option is taken from the PIDX_TO_OPTION mapping
 */
public class DratpAction extends Option implements NaviaDratpAction {

    private final int instigator;

    public DratpAction(int pidx) {
        // pidx must be a valid index into PIDX_TO_OPTION and into game.pieceDetails, because every
        // later lookup uses it.
        super(Constants.PIDX_TO_OPTION[pidx], null);
        instigator = pidx;
    }
    @Override
    public String notation(Domain resolver) {
        NaviaDratpGame game = (NaviaDratpGame) resolver;
        return "Dratp "+game.pieceDescriptor(getPieceIndex());
    }
    @Override
    public int getPieceIndex() {
        return instigator;
    }

    @Override
    public int fromCell(Domain resolver) {
        NaviaDratpGame game = (NaviaDratpGame)resolver;
        // fromCell and toCell both return the piece's current cell, since a dratp does not move
        // the piece.
        return game.pieceDetails[getPieceIndex()].cell;
    }

    @Override
    public int toCell(Domain resolver) {
        NaviaDratpGame game = (NaviaDratpGame)resolver;
        return game.pieceDetails[getPieceIndex()].cell;
    }

    @Override
    public void apply(NaviaDratpGame game) {
        //reset no-dratp pass constraint
        game.consecutivePasses = 0;
        //update cost
        PieceDetails pd = game.pieceDetails[getPieceIndex()];
        // A Navia pays its flat dratpCost, while any other type pays the value calcInvokeCost
        // derives from its cell and base dratpCost. The amount is negated so the pool goes down,
        // and it is charged to the controller rather than the owner.
        game.updateGyullasPool(pd.controller,
                pd.piece.type == PieceType.Navia ? -pd.piece.dratpCost : -game.calcInvokeCost(pd.cell, pd.piece.dratpCost));
        // onDratp runs only after payment, so the hook sees the reduced pool and gets this action
        // as context.
        pd.piece.onDratp(game, getPieceIndex(), this);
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
