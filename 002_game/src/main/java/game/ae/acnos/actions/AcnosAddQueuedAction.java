/*
 * Places a piece taken from the mover's piece queue onto a board cell. apply stores the piece,
 * updates the position hash for both the board and the queue, records the cell as last added and
 * advances the turn. The display source is always the mover's offboard cell for slot -1.
 */
package game.ae.acnos.actions;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

import game.ae.acnos.AcnosConstants;
import game.ae.acnos.AcnosGame;
import game.ae.acnos.piece.AcnosPiece;

public class AcnosAddQueuedAction extends Add implements AcnosAction, ActionResolvesGraphically {
    final AcnosPiece piece;
    final int offCell;

    public static final int IDX=10011;

    public AcnosAddQueuedAction(AcnosPiece piece, int offCell, int onCell) {
        super(-1L, onCell);
        this.piece = piece;
        this.offCell = offCell;
    }

    @Override
    public int fromCell(Domain resolver) {
        AcnosGame game = (AcnosGame)resolver;
        return game.getCellForOffboard(game.mover, -1);
    }

    @Override
    public String notation(Domain resolver) {
        return piece.description() + " " + super.notation(resolver);
    }

    @Override
    public void apply(AcnosGame game) {
        game.board[cell()] = piece;
        game.hash ^= piece.getHash(game,cell());
        // Decrement first, because the new count indexes the queue hash being removed: a count of
        // 3 drops to 2 and XORs out pieceQueueHashes[mover][offCell][2].
        game.pieceQueueCounts[game.mover]--;
        game.hash ^= game.pieceQueueHashes[game.mover][offCell][game.pieceQueueCounts[game.mover]];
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
