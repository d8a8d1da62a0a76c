/*
 * Places the current owner's treasure on a cell and stores that cell as the mover's treasure
 * location. The display source is the mover's offboard treasure slot. The image key depends on the
 * owner, so each owner's treasure image is rendered once. getPiece returns null because no carried
 * piece is involved.
 */
package game.ae.acnos.actions;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

import game.ae.acnos.AcnosConstants;
import game.ae.acnos.AcnosGame;
import game.ae.acnos.piece.AcnosPiece;
import game.ae.acnos.piece.AcnosTreasure;

public class AcnosAddTreasureAction extends Add implements AcnosAction, ActionResolvesGraphically {
    public static final int IDX = 10006;

    public AcnosAddTreasureAction(int cell) {
        super(-1L, cell);
    }

    @Override
    public String notation(Domain resolver) {
        return "Treasure " + super.notation(resolver);
    }

    @Override
    public int fromCell(Domain resolver) {
        AcnosGame game = (AcnosGame)resolver;
        return game.getCellForOffboard(game.mover, AcnosConstants.OFFBOARD_TREASURE_LOCATION);
    }

    @Override
    public void apply(AcnosGame game) {
        // The treasure is built from getOwner(); AcnosMoveAction declares a winner when a move
        // lands on a treasure.
        game.board[cell()] = new AcnosTreasure(game.getOwner());
        game.hash ^= game.board[cell()].getHash(game,cell());
        // This is indexed by mover, while the treasure itself takes its owner from getOwner().
        game.treasureLocations[game.mover] = cell();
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
        AcnosGame game = (AcnosGame)resolver;
        String key = AcnosTreasure.keyForOwner(game.getOwner());
        if(!drawer.containsKey(key)) {
            AcnosPiece piece = new AcnosTreasure(game.getOwner());
            piece.render(drawer);
        }
        return key;
    }
}
