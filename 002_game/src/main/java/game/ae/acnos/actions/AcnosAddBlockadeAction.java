/*
 * Puts a new blockade on a cell, folds it into the position hash and advances to the next turn
 * type. No carried piece is involved, so getPiece returns null. The image key is the fixed
 * "Blockade" key, and a throwaway blockade renders it only the first time.
 */
package game.ae.acnos.actions;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

import game.ae.acnos.AcnosConstants;
import game.ae.acnos.AcnosGame;
import game.ae.acnos.piece.AcnosBlockade;
import game.ae.acnos.piece.AcnosPiece;

public class AcnosAddBlockadeAction extends Add implements AcnosAction, ActionResolvesGraphically {
    public static final int IDX = 10007;

    public AcnosAddBlockadeAction(int cell) {
        super(-1L, cell);
    }

    @Override
    public String notation(Domain resolver) {
        return "Blockade " + super.notation(resolver);
    }

    @Override
    public void apply(AcnosGame game) {
        game.board[cell()] = new AcnosBlockade();
        // The hash is read back from the board entry so that it covers the blockade just stored.
        game.hash ^= game.board[cell()].getHash(game,cell());
        game.advanceTurn(AcnosConstants.TURN_PROGRESSION.get(game.turnType));
    }

    @Override
    public int idx() {
        return IDX;
    }

    @Override
    public AcnosPiece getPiece(AcnosGame game) {
        return null;
    }

    @Override
    public String destinationImageKey(Drawer drawer, Domain resolver, boolean isFlip) {
        String key = "Blockade";
        if(!drawer.containsKey(key)) {
            AcnosPiece piece = new AcnosBlockade();
            piece.render(drawer);
        }
        return key;
    }
}
