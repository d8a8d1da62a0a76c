/*
 * Lets the mover choose a kind of special turn: choice 0 adds a piece, 1 adds a blockade and 2
 * declares a merge. apply moves to ADD_PIECE, ADD_BLOCKADE or MOVE_1 in that order. The merge
 * choice also sets the merge flag, which AcnosMergeAction clears. Notation and image keys map the
 * same three choices.
 */
package game.ae.acnos.actions;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.standard.Option;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

import game.ae.acnos.AcnosGame;
import game.ae.acnos.AcnosTurnType;
import game.ae.acnos.piece.AcnosPiece;

public class AcnosSpecialAction extends Option implements AcnosAction, ActionResolvesGraphically {
    public static final int IDX=10002;

    public AcnosSpecialAction(int choice) {
        super(-1L, choice, null);
    }

    @Override
    public String notation(Domain resolver) {
        switch(choice()) {
            case 0:
                return "Add Piece";
            case 1:
                return "Add Blockade";
            case 2:
                return "Declare Merge";
            default:
                // Any other choice is rejected here, while apply ignores it and
                // destinationImageKey returns null.
                throw new UnsupportedOperationException("Can't support this option: "+choice());
        }
    }

    @Override
    public void apply(AcnosGame game) {
        switch(choice()) {
            case 0:
                game.advanceTurn(AcnosTurnType.ADD_PIECE);
                break;
            case 1:
                game.advanceTurn(AcnosTurnType.ADD_BLOCKADE);
                break;
            case 2:
                // A merge reuses the MOVE_1 turn type; only the merge flag set next tells the two
                // apart.
                game.advanceTurn(AcnosTurnType.MOVE_1);
                game.setMergeTurn(true);
                break;
        }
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
        switch(choice()) {
            case 0:
                return "ADD";
            case 1:
                return "BLOCKADE";
            case 2:
                return "MERGE";
            default:
                return null;
        }
    }
}
