/*
 * An instigator piece moves another piece (pidx) to a target cell and pays its own invoke cost,
 * with the cost taken from the instigator's cell. It implements ActionInstance directly, with the
 * fixed IDX 1014, priority 10, a relativeHash of -1 and no key codes. Its action type is INVOKE
 * and its display type is TRANSLATE. The key cells are the moved piece's cell, the destination and
 * the instigator's cell, and isKeyCell checks against all three.
 */
package game.NaviaDratp2.actions;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDetails;

/**
 * Gundrill move effect
 * Instigator pays its invoke cost, piece is moved to the target cell
 */
public class GundrillShift implements ActionInstance, NaviaDratpAction {

    final int instigator;
    /**
     * pidx is the piece being moved and to is its destination; the instigator only pays and
     * appears in the notation and key cells.
     */
    protected final int pidx, to;

    public static final int IDX = 1014;

    public GundrillShift(int instigator, int pidx, int to) {
        this.instigator = instigator;
        this.pidx = pidx;
        this.to = to;
    }

    @Override
    public int getPieceIndex() {
        return this.pidx;
    }

    @Override
    public int fromCell(Domain resolver) {
        NaviaDratpGame game = (NaviaDratpGame)resolver;
        // Read live, so after apply this returns to.
        return game.pieceDetails[pidx].cell;
    }

    @Override
    public int priority() {
        return 10;
    }

    @Override
    public boolean isPass() {
        return false;
    }

    @Override
    public boolean isSwapSides() {
        return false;
    }

    @Override
    public <T extends Domain> boolean isKeyCell(T resolver, int testCell) {
        for(int keyCell : keyCells(resolver)) {
            if(keyCell == testCell)
                return true;
        }
        return false;
    }

    @Override
    public boolean isKeyCode(Domain resolver, int testcode) {
        return false;
    }

    @Override
    public <T extends Domain> long relativeHash(T resolver) {
        // -1 for every instance, so two shifts cannot be told apart by hash.
        return -1;
    }

    @Override
    public int[] keyCells(Domain resolver) {
        NaviaDratpGame game = (NaviaDratpGame) resolver;
        // Includes the instigator's cell even though that piece does not move, so the source of
        // the effect is highlighted too.
        return new int[]{fromCell(resolver), to, game.pieceDetails[instigator].cell};
    }

    @Override
    public <T extends Domain> int toCell(T resolver) {
        return to;
    }

    @Override
    public String notation(Domain resolver) {
        NaviaDratpGame game = (NaviaDratpGame) resolver;
        Topology t =  game.topology();
        return game.pieceDescriptor(instigator)
                      +  " moves "
                      +  game.pieceDescriptor(getPieceIndex())
                      +  " to "
                      +  t.cellToDescription(toCell(resolver));
    }

    @Override
    public void apply(NaviaDratpGame game) {
        //reset no-dratp pass constraint
        game.consecutivePasses = 0;

        //pay cost
        PieceDetails inst = game.pieceDetails[instigator];
        // The price comes from the instigator's cell and invokeCost, not from the moved piece. It
        // is charged to game.mover rather than the instigator's controller, and it is paid before
        // the move.
        game.updateGyullasPool(game.mover, -game.calcInvokeCost(inst.cell, inst.piece.invokeCost));

        //move piece
        game.movePiece(game.pieceDetails[pidx].cell, to);

    }

    @Override
    public NDActionType actionType() {
        // Counted as an invoke for rules that check action type, even though it is displayed as a
        // translation.
        return NDActionType.INVOKE;
    }

    @Override
    public boolean isCapture() {
        return false;
    }

    @Override
    public ActionDisplayStyle displayStyle() {
        return ActionDisplayStyle.DEFAULT;
    }

    @Override
    public ActionDisplayType displayType() {
        return ActionDisplayType.TRANSLATE;
    }

    @Override
    public int idx() {
        return IDX;
    }
}
