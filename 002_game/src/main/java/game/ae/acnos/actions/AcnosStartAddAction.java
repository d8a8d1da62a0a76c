/*
 * Places a piece during the starting setup, taken from a given offboard slot. apply stores the
 * piece, hashes it in and calls pop on the slot. The turn type stays the same until the mover's
 * queue count reaches the setup threshold. At that point updateOffboard runs and the next turn is
 * chosen: MANAGE_QUEUE when addMode is 2, otherwise the same DROP_GOAL or SPECIAL_TURN choice that
 * AcnosFinishSwaps makes.
 */
package game.ae.acnos.actions;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

import game.ae.acnos.AcnosConstants;
import game.ae.acnos.AcnosGame;
import game.ae.acnos.AcnosTurnType;
import game.ae.acnos.piece.AcnosPiece;

public class AcnosStartAddAction extends Add implements AcnosAction, ActionResolvesGraphically {
    final AcnosPiece piece;
    final int offCell;

    public static final int IDX=10001;

    public AcnosStartAddAction(AcnosPiece piece, int offCell, int onCell) {
        super(-1L, onCell);
        this.piece = piece;
        this.offCell = offCell;
    }

    @Override
    public int fromCell(Domain resolver) {
        AcnosGame game = (AcnosGame)resolver;
        return game.getCellForOffboard(game.mover, offCell);
    }

    @Override
    public String notation(Domain resolver) {
        return piece.description() + " " + super.notation(resolver);
    }

    @Override
    public void apply(AcnosGame game) {
        game.board[cell()] = piece;
        game.hash ^= piece.getHash(game,cell());
        game.pop(offCell);
        // starting placement is over once eight pieces have left the queue
        if(game.pieceQueueCounts[game.mover]== AcnosConstants.PIECE_TYPES.length-8) {
            game.updateOffboard();
            if(game.addMode==2) {
                game.advanceTurn(AcnosTurnType.MANAGE_QUEUE);
            } else {
                // When player 1 finishes setup, the game moves on to goal dropping and hands the
                // turn over.
                if(game.mover==1) {
                    game.advanceTurn(AcnosTurnType.DROP_GOAL);
                    game.advancePlayer();
                } else {
                    game.advanceTurn(AcnosTurnType.SPECIAL_TURN);
                    // mover ^ 3 is the opposing player
                    if(game.arrowsPlayed[game.mover]>game.arrowsPlayed[game.mover^3]) {
                        game.advancePlayer();
                    }
                }
            }
        }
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
