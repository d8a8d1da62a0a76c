/*
 * Takes a piece off the board and credits the moving player with 10 gyullas. It implements
 * ActionInstance directly rather than extending Option. It has a fixed IDX of 1019, priority 10, a
 * relativeHash of -1 and no key codes. keyCells returns the piece's cell and the mover's first
 * keep cell, and isKeyCell scans that pair.
 */
package game.NaviaDratp2.actions;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;

import game.NaviaDratp2.Constants;
import game.NaviaDratp2.NaviaDratpGame;

/**
 * Take this piece off the board and gain 10 gyullas
 */
public class GulledLineOverGainGyullasAction implements NaviaDratpAction, ActionInstance {

    final int pidx;
    /**
     * Every instance returns this same id from idx(), so two instances differ only by pidx.
     */
    public static final int IDX = 1019;

    public GulledLineOverGainGyullasAction(int pidx) {
        this.pidx = pidx;
    }

    @Override
    public int fromCell(Domain resolver) {
        NaviaDratpGame game = (NaviaDratpGame)resolver;
        return game.pieceDetails[getPieceIndex()].cell;
    }

    @Override
    public int toCell(Domain resolver) {
        NaviaDratpGame game = (NaviaDratpGame) resolver;
        // Index 0 of the mover's KEEP_CELLS row is used only as a target for display and for the
        // key cells; apply does not place the piece there itself.
        return Constants.KEEP_CELLS[game.mover][0];
    }

    @Override
    public String notation(Domain resolver) {
        NaviaDratpGame game = (NaviaDratpGame) resolver;
        return "Gain 10 Gs from "+game.pieceDescriptor(getPieceIndex());
    }

    @Override
    public int getPieceIndex() {
        return this.pidx;
    }

    @Override
    public int priority() {
        // Priority 10, the same value GundrillShift returns.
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
    public boolean isKeyCell(Domain resolver, int testCell) {
        // keyCells builds a new two-element array on every call, so each check does a short linear
        // scan over a fresh array.
        for(int keyCell : keyCells(resolver)) {
            if(keyCell == testCell)
                return true;
        }
        return false;
    }

    @Override
    public <T extends Domain> boolean isKeyCode(T resolver, int testcode) {
        return false;
    }

    @Override
    public <T extends Domain> long relativeHash(T resolver) {
        // Every instance returns -1, so this hash cannot tell two of these actions apart.
        return -1;
    }

    /**
     * The gain goes to game.mover, not to the piece's controller. destroy gets fromCell, which is
     * read while the piece is still on the board. Reversing the two steps would leave fromCell
     * looking up a piece that has already been scrapped.
     */
    @Override
    public void apply(NaviaDratpGame game) {
        //reset no-dratp pass constraint
        game.consecutivePasses = 0;

        //gain gyullas
        game.updateGyullasPool(game.mover, 10);
        //scrap piece
        game.destroy(fromCell(game));
    }

    @Override
    public NDActionType actionType() {
        return NDActionType.OTHER;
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
        return ActionDisplayType.MODIFY;
    }

    @Override
    public int idx() {
        return IDX;
    }

    @Override
    public <T extends Domain> int[] keyCells(T resolver) {
        // The pair is built fresh from live state, so it follows the piece if it has moved.
        return new int[]{fromCell(resolver), toCell(resolver)};
    }
}
