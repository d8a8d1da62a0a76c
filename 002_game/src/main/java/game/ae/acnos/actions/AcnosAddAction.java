/*
 * Drops a given piece onto a board cell during normal play, draws it from an offboard slot through
 * pop, and then advances to the next turn type. fromCell chooses which of the mover's offboard
 * cells is shown as the source. destinationImageKey renders the piece into the drawer only when
 * its key is not already there.
 */
package game.ae.acnos.actions;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

import game.ae.acnos.AcnosConstants;
import game.ae.acnos.AcnosGame;
import game.ae.acnos.piece.AcnosPiece;

public class AcnosAddAction extends Add implements AcnosAction, ActionResolvesGraphically {
    final AcnosPiece piece;
    final int offCell;

    public static final int IDX=10009;

    public AcnosAddAction(AcnosPiece piece, int offCell, int onCell) {
        super(-1L, onCell);
        this.piece = piece;
        this.offCell = offCell;
    }

    @Override
    public int fromCell(Domain resolver) {
        AcnosGame game = (AcnosGame)resolver;
        // addMode 0 shows the piece's own offboard slot as the source; any other mode passes -1
        // instead of offCell.
        if(game.addMode==0) {
            return game.getCellForOffboard(game.mover, offCell);
        } else {
            return game.getCellForOffboard(game.mover, -1);
        }
    }

    @Override
    public String notation(Domain resolver) {
        return piece.description() + " " + super.notation(resolver);
    }

    @Override
    public void apply(AcnosGame game) {
        game.board[cell()] = piece;
        // XOR the piece into the position hash at its new cell so that the hash stays in step with
        // the board.
        game.hash ^= piece.getHash(game,cell());
        game.pop(offCell);
        game.setLastAdded(cell());
        game.advanceTurn(AcnosConstants.TURN_PROGRESSION.get(game.turnType));
    }

    @Override
    public int idx() {
        return IDX;
    }

    @Override
    public AcnosPiece getPiece(AcnosGame game) {
        return piece;
    }

    @Override
    public String destinationImageKey(Drawer drawer, Domain resolver, boolean isFlip) {
        String key = piece.getKey();
        if(!drawer.containsKey(key)) {
            piece.render(drawer);
        }
        return key;
    }
}
