/*
 * Moves a piece between cells and captures whatever stands on the target. apply keeps the position
 * hash in step with each board change. When the captured piece is a treasure, the moving piece's
 * owner becomes the winner. A wrapping move levels the piece up. apply then records the target as
 * last moved and advances the turn type. The notation checks the board before the move and writes
 * x for a capture or - otherwise.
 */
package game.ae.acnos.actions;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

import game.ae.acnos.AcnosConstants;
import game.ae.acnos.AcnosGame;
import game.ae.acnos.piece.AcnosPiece;

public class AcnosMoveAction extends Translate implements AcnosAction, ActionResolvesGraphically {
    final boolean isWrap;

    public static final int IDX = 10004;

    public AcnosMoveAction(int from, int to, boolean isWrap) {
        super(-1L, from, to);
        this.isWrap = isWrap;
    }

    @Override
    public String notation(Domain resolver) {
        AcnosGame game = (AcnosGame) resolver;
        boolean isCapture = game.board[getTo()]!=null;
        return game.topology().cellToDescription(fromCell(resolver)) + (isCapture?"x":"-") + game.topology().cellToDescription(toCell(resolver));
    }

    @Override
    public void apply(AcnosGame game) {
        AcnosPiece ap = game.board[getFrom()];
        AcnosPiece cp = game.board[getTo()];
        game.hash ^= ap.getHash(game, getFrom());
        game.board[getFrom()] = null;
        // An empty target skips both the capture hash and the treasure check.
        if(cp!=null) {
            game.hash ^= cp.getHash(game, getTo());
            if(cp.isTreasure()) {
                game.setWinner(ap.getOwner());
            }
        }
        if (isWrap) {
            // levelUp's result is what gets stored, so the hash is read from the new board entry
            // rather than from ap.
            game.board[getTo()] = ap.levelUp(game);
            game.hash ^= game.board[getTo()].getHash(game ,getTo());
        } else {
            game.board[getTo()] = ap;
            game.hash ^= ap.getHash(game, getTo());
        }
        game.setLastCell(getTo());
        game.advanceTurn(AcnosConstants.TURN_PROGRESSION.get(game.turnType));
    }

    @Override
    public int idx() {
        return IDX;
    }

    @Override
    public AcnosPiece getPiece(AcnosGame game) {
        return game.board[getFrom()];
    }

    @Override
    public String destinationImageKey(Drawer drawer, Domain resolver, boolean isFlip) {
        // Applying to a deep copy previews the moved piece without changing the real game.
        AcnosGame game = (AcnosGame)resolver.deepCopy();
        apply(game);
        AcnosPiece piece = game.board[getTo()];
        String key = piece.getKey();
        if (!drawer.containsKey(key)) {
            piece.render(drawer);
        }
        return key;
    }
}
